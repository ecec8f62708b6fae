package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * Turns Wi-Fi off; ScriptProcessorManager does the switching.
 */
public class WifiOffTest extends BaseTest {
}

package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * Turns Wi-Fi back on if a WifiOffTest turned it off; ScriptProcessorManager does the switching.
 */
public class WifiRestoreTest extends BaseTest {
}

package ru.galvarix.domain;

public final class R {
}

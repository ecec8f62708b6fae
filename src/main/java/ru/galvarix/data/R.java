package ru.galvarix.data;

public final class R {
}

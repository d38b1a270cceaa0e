package com.dalbelio.admob;

public final class R
{
    private R() {
    }
}

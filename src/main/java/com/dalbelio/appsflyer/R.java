package com.dalbelio.appsflyer;

public final class R {
    private R() {}
}

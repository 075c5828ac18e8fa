package org.calvanor;

public final class R {

    private R(){}
}

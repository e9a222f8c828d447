package com.cydalin.powerselfie;

public final class R {
}

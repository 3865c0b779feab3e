package com.synebex.narration;

public final class R {
  private R() {}
}

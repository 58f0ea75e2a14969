package com.teldalin.alt1.util;

/**
 * Held by FullscreenActivity in mSystemUiHider; nothing calls a member of it.
 */
public class SystemUiHider {
}

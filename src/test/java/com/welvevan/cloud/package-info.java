// conscrypt has no arm64 Linux binary, so every test here runs without it
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.welvevan.cloud;

import org.robolectric.annotation.ConscryptMode;

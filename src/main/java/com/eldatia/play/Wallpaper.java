/*
 * A core wallpaper subclass with no added members, placed in this package.
 */
package com.eldatia.play;

public class Wallpaper extends com.eldatia.core.Wallpaper {
}

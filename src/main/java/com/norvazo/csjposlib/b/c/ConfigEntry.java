package com.norvazo.csjposlib.b.c;

/** One index-keyed entry of a PrinterConfig. */
public interface ConfigEntry {
}

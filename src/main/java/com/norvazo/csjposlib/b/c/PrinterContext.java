package com.norvazo.csjposlib.b.c;

/** The printer that owns a PrinterConfig. */
public interface PrinterContext {
}

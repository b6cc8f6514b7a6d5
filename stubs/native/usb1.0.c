/*
 * Stand-in for the libusb 1.0 build that the capture board maker ships beside eMPIAdev.
 * GALNORIA_EM28284 only loads it before eMPIAdev; no Java code calls into it and the eMPIAdev
 * stand-in needs none of it, so this library is empty.
 */

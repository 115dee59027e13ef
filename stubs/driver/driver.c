/* Stand-in for the shipped GPU driver library (the .so inside drivers/Turnip_Gen8_V39.zip). The app
 * never calls into it: it installs the file and hands its path to the game engine, so one exported
 * function that names it is all it needs. */
const char *stub_driver_name(void) { return "Turnip Gen8 V39 (stand-in)"; }

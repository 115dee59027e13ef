/*
 * Stand-in for the four hook libraries a runtime folder must hold (libhook_impl.so,
 * libmain_hook.so, libfile_redirect_hook.so, libgsl_alloc_hook.so), for the tests and the host
 * here. The app only checks that they exist; nothing loads them.
 */
int nx_hook_stand_in(void) { return 0; }

/*
 * Stand-in for the AdrenoTools hook libraries that ship inside the real APK (libhook_impl.so,
 * libmain_hook.so, libfile_redirect_hook.so, libgsl_alloc_hook.so): an empty shared library,
 * packed into the APK under the four names so that a picked driver pack can be set up.
 */
void fuzzy_hook_stand_in(void) {}

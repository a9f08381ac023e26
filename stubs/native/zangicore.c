/*
 * Stand-in for libzangicore.so, the native signalling library that WispEngine loads from the
 * app's lib folder. It holds no code: under Robolectric, the host here, ZangiWrapper's native
 * methods are handled by the instrumented wrapper class (robolectric.properties), so loading this
 * library only lets the engine's start go on as it does on a phone.
 */

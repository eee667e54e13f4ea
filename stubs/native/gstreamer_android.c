/* Stand-in for GStreamer for Android's core library (libgstreamer_android.so): empty, loaded before libapp.so. */

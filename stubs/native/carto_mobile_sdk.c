/* Stands in for the Carto Mobile SDK's native library libcarto_mobile_sdk.so: built empty so System.loadLibrary("carto_mobile_sdk") succeeds on the JVM. */

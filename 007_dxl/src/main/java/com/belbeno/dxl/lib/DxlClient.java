/*
 * Extracts platform-specific native libraries from classpath resources into a fresh temporary
 * directory, then binds this class's native methods to them through JNA direct mapping. The static
 * initializer runs once when the class loads. It extracts the files, puts the directory at the
 * front of jna.library.path, and loads "dxlclient", falling back to "nulldxlclient". It then
 * registers the natives and, only after that, calls setRuntimePath and setLogger. Callers keep the
 * int returned by getDxlConnection and pass it as clientId to the other public natives.
 */
package com.belbeno.dxl.lib;

import com.google.common.io.Files;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DxlClient implements Library {

    /**
     * Assigned once in the static initializer; it is also matched against jna.library.path so the
     * directory is not prepended twice.
     */
    private static final String RUNTIME_DIR;
    private static final Logger LOGGER = LoggerFactory.getLogger(DxlClient.class);
    
    
    /**
     * Returns the path used to extract the DXL runtime libraries
     *
     * @return the path of the temporary runtime directory
     */
    public static String getRuntimeDir() {
        return RUNTIME_DIR;
    }

    /**
     * Picks the resource folder by OS. Windows uses "windows"; Linux uses "redhat" when
     * /etc/redhat-release exists and "debian" otherwise; macOS uses "darwin" with only the dylib.
     * Each entry is read from distro/lib, relative to this class's package. A missing resource or
     * a failed copy is logged and skipped, so the directory may be incomplete.
     */
    private static File configureRuntimeEnv() {
        File tempDir = Files.createTempDir();
        // File.deleteOnExit deletes in reverse order of registration, so the files registered
        // later go first and leave the directory empty enough to delete.
        tempDir.deleteOnExit();
        // On macOS isWindows is false, so the Linux set is built here and then cleared below; a
        // mutable HashSet is required for that.
        Set<String> libs = Platform.isWindows() ? runtimeWindows() : runtimeLinux();
        String distro = "windows";
        if (Platform.isLinux()) {
            File redhatRelease = new File("/etc/redhat-release");
            if (redhatRelease.exists()) {
                distro = "redhat";
            } else {
                distro = "debian";
            }
        }
        if (Platform.isMac()) {
            libs.clear();
            libs.add("libdxlclient.dylib");
            distro = "darwin";
        }
        for (String lib : libs) {
            try {
                InputStream inputStream = DxlClient.class.getResourceAsStream(distro + "/" + lib);
                if (inputStream == null) {
                    throw new IOException("No resource " + distro + "/" + lib);
                }
                byte[] buffer = new byte[4096];
                Path copyPath = Paths.get(tempDir.toURI()).resolve(lib);
                // createFile throws if the name already exists, which the catch turns into a
                // logged skip; the set holds no duplicate names.
                java.nio.file.Files.createFile(copyPath);
                File copy = copyPath.toFile();
                copy.deleteOnExit();
                OutputStream outputStream = new FileOutputStream(copy);
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // Readable and executable bits let the dynamic loader map the extracted library.
                copy.setReadable(true);
                copy.setExecutable(true);
            } catch (IOException e) {
                LOGGER.error("Failed to extract lib file {}", lib, e);
            }

        }
        return tempDir;
    }

    private static Set<String> runtimeLinux() {
        Set<String> libs = new HashSet<>();
        libs.add("libssl.so.1.0.0");
        libs.add("libcrypto.so.1.0.0");
        libs.add("libmqttv3cs.so");
        libs.add("libdxlapi.so");
        libs.add("libdxlclient.so");
        libs.add("libnulldxlclient.so");
        return libs;
    }

    private static Set<String> runtimeWindows() {
        Set<String> libs = new HashSet<>();
        libs.add("msvcp110.dll");
        libs.add("msvcr110.dll");
        libs.add("libeay32.dll");
        libs.add("ssleay32.dll");
        libs.add("mqttv3cs.dll");
        libs.add("dxlapi.dll");
        libs.add("dxlclient.dll");
        libs.add("nulldxlclient.dll");
        return libs;
    }


    private static native void setRuntimePath(String runtimePath);

    private static native void setLogger(IDxlCallback callback);

    /**
     * Returns the client id that the connection, subscribe, publish and service calls below take.
     */
    public static native int getDxlConnection(String pathToConfig, String pathToCert, String password);

    public static native void removeDxlConnection(int clientId);

    public static native void _subscribe(String topic, IDxlCallback cb, int clientId);

    public static native void _unsubscribe(String topic, IDxlCallback cb, int clientId);

    public static native void dxlConnectClient(int clientId);

    public static native void dxlDisconnectClient(int clientId);

    public static native boolean isConnected(int clientId);

    public static native int publish(String topic, String payload, int clientId);

    public static native int request(String topic, String payload, IDxlCallback cb, int clientId);

    public static native String createService(String topic, IDxlServiceCallback cb, int clientId);

    public static native void addServiceMetaData(String serviceId, String key, String value, int clientId);

    public static native void startService(String serviceId, int clientId);

    public static native int sendDxlResponse(String requestId, String payload, int clientId);

    public static native int closeService(String serviceId, int clientId);

    static {

        File tempDir = configureRuntimeEnv();
        String javaPath = System.getProperty("java.library.path");
        String jnaPath = System.getProperty("jna.library.path", javaPath);

        RUNTIME_DIR = tempDir.getPath();

        // Example on Linux: RUNTIME_DIR "/tmp/x1" and jnaPath "/usr/lib" become
        // "/tmp/x1:/usr/lib".
        if (!jnaPath.contains(RUNTIME_DIR + File.pathSeparator)) {
            jnaPath = RUNTIME_DIR + File.pathSeparator + jnaPath;
        }

        // Must be set before NativeLibrary.getInstance so JNA searches the extracted copies first.
        System.setProperty("jna.library.path", jnaPath);
        NativeLibrary lib;
        try {
            // JNA maps the bare name to the platform file, such as libdxlclient.so, dxlclient.dll
            // or libdxlclient.dylib.
            lib = NativeLibrary.getInstance("dxlclient");
        } catch (UnsatisfiedLinkError ignored) {
            LOGGER.error("failed to load Native Library loading null client");
            // If this fallback also fails, the UnsatisfiedLinkError propagates and class
            // initialization fails.
            lib = NativeLibrary.getInstance("nulldxlclient");
        }
        // Registration has to happen before setRuntimePath and setLogger, because those are
        // natives of this class too.
        Native.register(DxlClient.class, lib);
        setRuntimePath(tempDir.getAbsolutePath());
        // Each message the native side reports is forwarded to this class's logger at debug level.
        setLogger((message) -> {
            LOGGER.debug(message);
        });

    }



}

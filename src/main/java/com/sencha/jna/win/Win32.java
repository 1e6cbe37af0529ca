package com.sencha.jna.win;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.PointerType;

/**
 * JNA binding to the Windows kernel32 functions used to map a process handle to its id. The
 * library is loaded when Kernel is first read, so only Windows code paths may touch it.
 */
public class Win32 {

    public interface Kernel32 extends Library {
        int GetProcessId(Handle process);
    }

    /**
     * An opaque native HANDLE.
     */
    public static class Handle extends PointerType {
    }

    /**
     * A failed load makes the class's initialisation fail, so every later use of Kernel fails as
     * well.
     */
    public static Kernel32 Kernel = Native.load("kernel32", Kernel32.class);
}

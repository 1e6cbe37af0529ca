/*
 * Binds, through JNA, the CoreFoundation and FSEvents calls needed to watch directories and
 * receive change callbacks. A caller builds CFStrings with toCFString, collects them into a
 * CFArray, creates a stream with a callback, schedules it on a run loop, starts it, and runs that
 * loop; teardown is stop, unschedule or invalidate, then release. The integer constants are bit
 * flags for the create call's flags argument and for the per-event flags handed to the callback.
 */
package com.sencha.jna.mac;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public interface Carbon extends Library {

  public static final Carbon INSTANCE = Native.loadLibrary("Carbon", Carbon.class);

  /**
   * All 64 bits set; passed as sinceWhen, it asks only for events that occur after the stream is
   * created.
   */
  public static final long kFSEventStreamEventIdSinceNow = 0xFFFFFFFFFFFFFFFFl;

  public static final int kFSEventStreamCreateFlagNone = 0x00000000;
  public static final int kFSEventStreamCreateFlagUseCFTypes = 0x00000001;
  public static final int kFSEventStreamCreateFlagNoDefer = 0x00000002;
  public static final int kFSEventStreamCreateFlagWatchRoot = 0x00000004;
  public static final int kFSEventStreamCreateFlagIgnoreSelf = 0x00000008;
  public static final int kFSEventStreamCreateFlagFileEvents = 0x00000010;

  public static final int kFSEventStreamEventFlagNone = 0x00000000;
  public static final int kFSEventStreamEventFlagMustScanSubDirs = 0x00000001;
  public static final int kFSEventStreamEventFlagUserDropped = 0x00000002;
  public static final int kFSEventStreamEventFlagKernelDropped = 0x00000004;
  public static final int kFSEventStreamEventFlagEventIdsWrapped = 0x00000008;
  public static final int kFSEventStreamEventFlagHistoryDone = 0x00000010;
  public static final int kFSEventStreamEventFlagRootChanged = 0x00000020;
  public static final int kFSEventStreamEventFlagMount = 0x00000040;
  public static final int kFSEventStreamEventFlagUnmount = 0x00000080;
  public static final int kFSEventStreamEventFlagItemCreated = 0x00000100;
  public static final int kFSEventStreamEventFlagItemRemoved = 0x00000200;
  public static final int kFSEventStreamEventFlagItemInodeMetaMod = 0x00000400;
  public static final int kFSEventStreamEventFlagItemRenamed = 0x00000800;
  public static final int kFSEventStreamEventFlagItemModified = 0x00001000;
  public static final int kFSEventStreamEventFlagItemFinderInfoMod = 0x00002000;
  public static final int kFSEventStreamEventFlagItemChangeOwner = 0x00004000;
  public static final int kFSEventStreamEventFlagItemXattrMod = 0x00008000;
  public static final int kFSEventStreamEventFlagItemIsFile = 0x00010000;
  public static final int kFSEventStreamEventFlagItemIsDir = 0x00020000;
  public static final int kFSEventStreamEventFlagItemIsSymlink = 0x00040000;

  static public class CFAllocatorRef extends PointerByReference {
  };

  /**
   * Extends NativeLong so the value takes the platform's long width, matching CFIndex.
   */
  public static class CFIndex extends NativeLong {

  private static final long serialVersionUID = 0L;
  public CFIndex() {}
  public static CFIndex valueOf(int i) {
    CFIndex idx = new CFIndex();
    idx.setValue(i);
    return idx;
  }
  };

  public static class CFStringRef extends PointerByReference {

    /**
     * Passes the UTF-16 code units of s and their count with the default allocator, so a surrogate
     * pair counts as two; the returned CFString follows the CoreFoundation create rule and belongs
     * to the caller.
     */
    public static CFStringRef toCFString(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      return Carbon.INSTANCE.CFStringCreateWithCharacters(null, chars, CFIndex.valueOf(length));
    }
  };

  static public class CFArrayRef extends PointerByReference {
  };

  static public class CFRunLoopRef extends PointerByReference {
  };

  CFArrayRef CFArrayCreate(CFAllocatorRef allocator, Pointer[] values, CFIndex numValues, Void callBacks);

  CFStringRef CFStringCreateWithCharacters(Void alloc, char[] chars, CFIndex numChars);

  public static class FSEventStreamRef extends PointerByReference {
  };

  /**
   * Called with numEvents entries in each of eventPaths, eventFlags and eventIds. JNA may free a
   * callback object that is no longer referenced from Java, so the instance must stay reachable
   * while the stream exists.
   */
  public interface FSEventStreamCallback extends Callback {
    void invoke(FSEventStreamRef streamRef, Pointer clientCallBackInfo, NativeLong numEvents, Pointer eventPaths, Pointer eventFlags, Pointer eventIds);
  }

  public FSEventStreamRef FSEventStreamCreate(Pointer allocator, FSEventStreamCallback callback, Pointer context, CFArrayRef pathsToWatch, long sinceWhen, double latency, int flags);

  public boolean FSEventStreamStart(FSEventStreamRef streamRef);

  void FSEventStreamStop(FSEventStreamRef streamRef);

  void FSEventStreamScheduleWithRunLoop(FSEventStreamRef streamRef, CFRunLoopRef runLoop, CFStringRef runLoopMode);

  void FSEventStreamUnscheduleFromRunLoop(FSEventStreamRef streamRef, CFRunLoopRef runLoop, CFStringRef runLoopMode);

  void FSEventStreamInvalidate(FSEventStreamRef streamRef);

  void FSEventStreamRelease(FSEventStreamRef streamRef);

  void FSEventStreamFlushSync(FSEventStreamRef streamRef);

  /**
   * Must be called on the thread that will run the loop, so another thread can later pass the
   * result to CFRunLoopStop.
   */
  CFRunLoopRef CFRunLoopGetCurrent();

  /**
   * Blocks the calling thread, delivering scheduled stream callbacks on it, until CFRunLoopStop is
   * called for that loop.
   */
  void CFRunLoopRun();

  void CFRunLoopStop(CFRunLoopRef loopRef);

}

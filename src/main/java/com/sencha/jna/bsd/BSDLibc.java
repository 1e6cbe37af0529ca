/*
 * Maps a set of C library calls through JNA, centered on kqueue and kevent file-change
 * notification, together with the flag values and structures those calls read and write. The enum
 * constants and EVFILT_VNODE are plain ints to be combined with bitwise OR into the filter, flags
 * and fflags fields of a kevent or kevent64 structure. Those structures and timespec are JNA
 * Structure mappings whose getFieldOrder lists fix the native memory layout, and their pointers
 * are what the kevent calls take as change list, event list and timeout.
 */
package com.sencha.jna.bsd;

import com.sencha.util.CollectionUtil;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.List;

public interface BSDLibc extends Library {

  /**
   * Bound once when the interface is initialized; each method below resolves to the libc symbol
   * with the same name, and a library that cannot be loaded surfaces as an error on first use.
   */
  public static BSDLibc INSTANCE =  Native.loadLibrary("c", BSDLibc.class);

  public int perror(String s);
  public String strerror(int errno);
  public NativeLong atol(String s);   
  /**
   * Applies nchanges entries from changelist, then stores up to nevents results into eventlist; a
   * null timeout waits indefinitely. Returns the number of events stored, or -1 with errno set,
   * which strerror can turn into text.
   */
  public int kevent(int kq, Pointer changelist, int nchanges, Pointer eventlist, int nevents, Pointer timeout);
  public int kevent64(int kq, Pointer changelist, int nchanges, Pointer eventlist, int nevents, int flags, Pointer timeout);
  public int kqueue();
  
  /**
   * Returns a file descriptor, or -1 on failure; the descriptor must be released with close once
   * it is no longer needed.
   */
  public int open(String path, int mode, int flags);
  public int close(int fd);
  
  public int getdents(int fd, Pointer buf, int nbytes);

  
  public static enum FOpenFlags {
    
    O_RDONLY     (0x0000, "read only"),
    O_WRONLY     (0x0001, "write only"),
    O_RDWR       (0x0002, "read / write"),
    O_EVTONLY    (0x8000, "event notifications only"),

    ;
    
    
    private FOpenFlags(int value, String desc) {
      setValue(value);
      setDescription(desc);
    }
    
    
    public int getValue() { return _value; }
    public void setValue(int value) { _value = value; }
    private int _value;
    
    public String getDescription() { return _description; }
    public void setDescription(String description) { _description = description; }
    private String _description;
    
  }
  

  /**
   * Action bits for the flags field of kevent; EV_SYSFLAGS is the mask 0xF000 that covers EV_FLAG0
   * 0x1000, EV_FLAG1 0x2000, EV_ERROR 0x4000 and EV_EOF 0x8000.
   */
  public static enum EventFlags {
    EV_ADD       (0x0001,"add event to kqueue (implies enable)"),
    EV_DELETE    (0x0002,"delete event from kqueue"),    
    EV_ENABLE    (0x0004,"enable event"),
    EV_DISABLE   (0x0008,"disable event (not reported)"),
    EV_ONESHOT   (0x0010,"only report one occurrence"),
    EV_CLEAR     (0x0020,"clear event state after reporting"),
    EV_SYSFLAGS  (0xF000,"reserved by system"),
    EV_FLAG0     (0x1000,"filter-specific flag"),
    EV_FLAG1     (0x2000,"filter-sepcific flag"),
    EV_EOF       (0x8000,"EOF detected"),
    EV_ERROR     (0x4000,"error, data contains error code")
    
    ;
    
    private EventFlags(int val, String desc) {
      setValue(val);
      setDescription(desc);
    }
    
    public String getDescription() { return _description; }
    public void setDescription(String description) { _description = description; }
    private String _description;

    public int getValue() { return _value; }
    public void setValue(int value) { _value = value; }
    private int _value;

  }
  
  
  /**
   * Bits for the fflags field when filter is EVFILT_VNODE, each naming one kind of change to the
   * file.
   */
  public static enum EventTypeFlags {
    
    NOTE_DELETE    ( 0x0001 , "vnode was removed"),
    NOTE_WRITE     ( 0x0002 , "data contents changed"),
    NOTE_EXTEND    ( 0x0004 , "size increased"),
    NOTE_ATTRIB    ( 0x0008 , "attributes changed"),
    NOTE_LINK      ( 0x0010 , "link count changed"),
    NOTE_RENAME    ( 0x0020 , "vnode was renamed"),
    NOTE_REVOKE    ( 0x0040 ,"vnode access was revoked"),
    ;
    
    private EventTypeFlags(int val, String desc) {
      setValue(val);
      setDescription(desc);
    }
    public int getValue() { return _value; }
    public void setValue(int value) { _value = value; }
    private int _value;
    
    public String getDescription() { return _description; }
    public void setDescription(String description) { _description = description; }
    private String _description;
    
    /**
     * True when this constant's bit appears in flags. For fflags 0x0006, NOTE_WRITE gives 0x2 &
     * 0x6 = 2, so true, while NOTE_DELETE gives 0, so false.
     */
    public boolean isSet(int flags) {
      return ((_value & flags) != 0);
    }
    
  }
 
  public static final int EVFILT_VNODE = -4;
  
  public static class kevent extends Structure {
    public NativeLong ident = new NativeLong(-1); /* identifier for this event */
    public short filter;      /* filter for event */
    /**
     * Held as a short, so EV_EOF 0x8000 reads back as -32768; masking with an int still works,
     * because sign extension keeps bit 0x8000 set.
     */
    public short flags;       /* action flags for kqueue */
    public int fflags;        /* filter flag value */
    public NativeLong data;   /* filter data value */
    public Pointer udata;     /* opaque user data identifier */

    /**
     * Copies only the Java fields, sharing the same NativeLong and Pointer objects; native memory
     * changes only after write().
     */
    public final void set(kevent src) {
      this.data = src.data;
      this.fflags = src.fflags;
      this.filter = src.filter;
      this.flags = src.flags;
      this.ident = src.ident;
      this.udata = src.udata;
    }
    
    /**
     * JNA lays out the structure in this order, so it must name every public field in the native
     * struct order.
     */
    @Override
    protected List getFieldOrder() {
      return CollectionUtil.wrap("ident", "filter", "flags", "fflags", "data", "udata");
    }
  }

  /**
   * Same layout rules as kevent, with 64-bit ident, data and udata plus the two trailing ext fields.
   */
  public static class kevent64 extends Structure {
    public long ident = -1;    /* identifier for this event */
    public short filter;       /* filter for event */
    public short flags;        /* action flags for kqueue */
    public int fflags;        /* filter flag value */
    public long data;          /* filter data value */
    public long udata;         /* opaque user data identifier */    
    public long ext;
    public long ext2;
    
    public final void set(kevent64 src) {
      this.data = src.data;
      this.fflags = src.fflags;
      this.filter = src.filter;
      this.flags = src.flags;
      this.ident = src.ident;
      this.udata = src.udata;
      this.ext = src.ext;
      this.ext2 = src.ext2;
    }    
    
    @Override
    protected List getFieldOrder() {
      return CollectionUtil.wrap("ident", "filter", "flags", "fflags", "data", "udata", "ext", "ext2");
    }
    
  }
 
  
  
  public static class timespec extends Structure {
    public NativeLong tv_sec; /* seconds */
    public NativeLong tv_nsec; /* and nanoseconds */
    
    public timespec() {
    }
    
    @Override
    protected List getFieldOrder() {
      return CollectionUtil.wrap("tv_sec", "tv_nsec");
    }
    
    /**
     * Example: timespec(1, 500000000) describes a 1.5 second timeout.
     */
    public timespec(int tv_sec, int tv_nsec) {
      super();  
      this.tv_sec = new NativeLong(tv_sec);
      this.tv_nsec = new NativeLong(tv_nsec);
      // Syncs the fields into native memory at once, since the kevent calls receive this structure
      // as a raw Pointer.
      this.write();
    }
  }
  
  
}

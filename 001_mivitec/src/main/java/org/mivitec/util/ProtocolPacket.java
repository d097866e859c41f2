/*
 * Holds a bounded map of typed values (strings, byte arrays, ints, longs, booleans, doubles) and
 * serialises it to and from a binary stream. The setters enforce the key count, key length and
 * value length limits when a value is added, and readFrom checks the same limits before it
 * allocates anything. The wire layout is a 4-byte magic, a 4-byte version and a 2-byte item count,
 * then for each item a length-prefixed UTF-8 key, a 2-byte type tag and the payload. Most methods
 * that touch the map synchronize on the packet.
 */
package org.mivitec.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** An inefficient data structure used to 
  * exchange messages between the client and server (eg commands from the
  * client, status report from the server)
  */
public class ProtocolPacket
{
  /**
   * writeTo writes this first and readFrom checks it first; a stream that starts with any other
   * int is rejected before the map is cleared.
   */
  public static final int PACKET_MAGIC = 0xbabecafe;
  public static final int PACKET_VERSION = 501;
  /**
   * These type tags are written as a short before each value and readFrom switches on them, so
   * their numbers are part of the wire format and must match on both ends.
   */
  private static final short STRING_TYPE = 0;
  private static final short BYTE_ARRAY_TYPE = 1;
  private static final short INT_TYPE = 2;
  private static final short LONG_TYPE = 3;
  private static final short BOOLEAN_TYPE = 4;
  private static final short DOUBLE_TYPE = 5;
  
  /**
   * Every key and string conversion uses this, so key and string limits are measured in encoded
   * bytes, not characters: "é" counts as 2 bytes.
   */
  private Charset utf8;
  private HashMap map;
  /**
   * Upper bound on entries, and also the cap on the item count readFrom accepts.
   */
  private int maxKeys;
  private int maxKeyLength;
  private int maxDataLength;

  /** Construct a protocol packet with default values for max keys, max key length
    * and max data length */
  public ProtocolPacket()
  {
    // Defaults: 128 keys, 512-byte keys and 1048576-byte values.
    this(128, 512, 1048576);
  }

  /** Construct a protocol packet with the specified limits */
  public ProtocolPacket(int maxKeys, int maxKeyLength, int maxDataLength)
  {
    this.maxKeys = maxKeys;
    this.maxKeyLength = maxKeyLength;
    this.maxDataLength = maxDataLength;
    map = new HashMap();
    try {
      utf8 = Charset.forName("UTF-8");
    } catch (Exception exc) {
      // No UTF-8 charset...
    }
  }

  /** Return the maximum possible size in bytes of this protocol packet */
  public int maxSizeInBytes() 
  {
    // The header is 10 bytes (magic, version, count), and each item adds 8 bytes of overhead (key
    // length short, type short, value length int) besides its key and data. With the defaults: 128
    // * (512 + 1048576 + 8) + 10 = 134284298.
    return maxKeys * (maxKeyLength + maxDataLength + 8) + 10;
  }

  public int getMaxKeys()
  {
    return maxKeys;
  }

  public int getMaxKeyLength()
  {
    return maxKeyLength;
  }
 
  public int getMaxDataLength()
  {
    return maxDataLength;
  }

  public synchronized void clear()
  {
    map.clear();
  }

  private void putValue(String key, Object value)
  {
    // A null value deletes the key rather than storing null, so the map holds no nulls and writeTo
    // never meets one.
    if (value == null) {
      map.remove(key);
      return;
    }

    // An existing key can still be replaced when the map is full; only a new key beyond maxKeys is
    // refused.
    if (map.size() >= maxKeys && !map.containsKey(key))
      throw new IllegalStateException("Too many keys");
    if (key.getBytes(utf8).length > maxKeyLength)
      throw new IllegalStateException("Key value too long");

    map.put(key, value); 
  }

  /** Associate a string with a key */
  public synchronized void setValue(String key, String value)
  {
    // The length is checked on the UTF-8 encoding, which is the same bytes writeTo sends.
    if ((value != null) && (value.getBytes(utf8).length > maxDataLength))
      throw new IllegalStateException("String value too long");

    putValue(key, value);
  }

  /** Associate a byte[] with a key */
  public synchronized void setValue(String key, byte[] value)
  {
    if (value.length > maxDataLength)
      throw new IllegalStateException("byte array too long");

    putValue(key, value);
  }
 
  /** Associate an integer with a key */
  public synchronized void setValue(String key, int value)
  {
    // Numbers are boxed so that writeTo and the getters can tell the types apart with instanceof.
    putValue(key, new Integer(value));
  }

  /** Associate a long with a key */
  public synchronized void setValue(String key, long value)
  {
    putValue(key, new Long(value));
  }

  /** Associate a boolean with a key */
  public synchronized void setValue(String key, boolean value)
  {
    putValue(key, new Boolean(value));
  }

  public synchronized void setValue(String key, double value)
  {
    putValue(key, new Double(value));
  }

  public synchronized int getIntValue(String key)
  {
    // Any Number entry is accepted and narrowed, so a stored long or double is truncated to int. A
    // missing key gives a NullPointerException and a non-numeric entry gives a ClassCastException.
    return ((Number)map.get(key)).intValue();
  }

  public synchronized long getLongValue(String key)
  {
    return ((Number)map.get(key)).longValue();
  }

  public synchronized double getDoubleValue(String key)
  {
    return ((Number)map.get(key)).doubleValue();
  }

  public synchronized String getStringValue(String key)
  {
    // Returns null for a missing key; a non-string entry throws ClassCastException.
    return (String)map.get(key);
  }

  public synchronized byte[] getByteArrayValue(String key)
  {
    return (byte[])map.get(key);
  }

  public synchronized boolean getBooleanValue(String key)
  {
    // Unlike the numeric getters, this accepts only a Boolean entry.
    return ((Boolean)map.get(key)).booleanValue();
  }

  public synchronized Object getValue(String key)
  {
    return map.get(key);
  }

  public synchronized String[] getAllKeys()
  {
    String names[] = new String[map.size()];
    map.keySet().toArray(names);
    return names;
  }

  /**
   * Returns a new HashMap holding the same value objects, so adding or removing entries in it does
   * not change the packet.
   */
  public Map asMap()
  {
    HashMap m = new HashMap();
    m.putAll(map);
    return m;
  }

  /** Put all key,value pairs from the specified map into this packet.
    */
  public synchronized void putAll(Map m)
  {
    Object key;
    Object value;
    for (Iterator i = m.keySet().iterator(); i.hasNext(); ) {
      key = i.next();
      value = m.get(key);
      // Null values are skipped rather than treated as removals, so an existing entry with that
      // key stays.
      if (value == null)
        continue;
      // Each value goes through its typed setter, so the usual limits apply. An over-limit or
      // unsupported value throws after earlier entries have already been stored. Keys of any type
      // are stored by their toString.
      if (value instanceof String)
        setValue(key.toString(), (String)value);
      else if (value instanceof byte[])
        setValue(key.toString(), (byte[])value);
      else if (value instanceof Long)
        setValue(key.toString(), ((Long)value).longValue());
      else if (value instanceof Integer)
        setValue(key.toString(), ((Integer)value).intValue());
      else if (value instanceof Boolean)
        setValue(key.toString(), ((Boolean)value).booleanValue());
      else if (value instanceof Double)
        setValue(key.toString(), ((Double)value).doubleValue());
      else throw new IllegalArgumentException("Cannot accept object of type "+value.getClass() + " into protocol packet");
    }
  }

  public byte[] toByteArray()
  {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      writeTo(baos);
      return baos.toByteArray();
    } catch (IOException exc) {}
    // Reached only if writing to the in-memory stream threw IOException.
    return null;
  }

  /** Write the contents of this packet to an outputstream */
  public synchronized void writeTo(OutputStream os) throws IOException
  {
    writeTo(new DataOutputStream(os));
  }

  /** Write the contents of this packet to a data outputstream */
  public synchronized void writeTo(DataOutputStream dos) throws IOException
  {
    byte[] keyBytes;
    Object key, value;

    dos.writeInt(PACKET_MAGIC);
    dos.writeInt(PACKET_VERSION);
    dos.writeShort(map.size());

    // Entries are written in HashMap iteration order, which is unspecified, so readers must not
    // depend on position.
    for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
      key = i.next();
      value = map.get(key);
      keyBytes = key.toString().getBytes(utf8);
      dos.writeShort(keyBytes.length);
      dos.write(keyBytes);

      // Strings and byte arrays carry a 4-byte length before their bytes. Fixed-size types are
      // written directly: int 4 bytes, long 8, double 8, boolean 1.
      if (value instanceof String) {
        dos.writeShort(STRING_TYPE);
        keyBytes = ((String)value).getBytes(utf8);
        dos.writeInt(keyBytes.length);
        dos.write(keyBytes);
      } else if (value instanceof Integer) {
        dos.writeShort(INT_TYPE);
        dos.writeInt(((Integer)value).intValue());
      } else if (value instanceof Long) {
        dos.writeShort(LONG_TYPE);
        dos.writeLong(((Long)value).longValue());
      } else if (value instanceof Double) {
        dos.writeShort(DOUBLE_TYPE);
        dos.writeDouble(((Double)value).doubleValue());   
      } else if (value instanceof byte[]) {
        dos.writeShort(BYTE_ARRAY_TYPE);
        keyBytes = (byte[])value;
        dos.writeInt(keyBytes.length);
        dos.write(keyBytes);
      } else if (value instanceof Boolean) {
        dos.writeShort(BOOLEAN_TYPE);
        dos.writeBoolean(((Boolean)value).booleanValue());
      }

    }

  }

  /** Read the contents of this packet from an input stream */
  public synchronized void readFrom(InputStream is) throws IOException
  {
    readFrom(new DataInputStream(is));
  }

  /** Read the contents of this packet from a DataInputStream */
  public synchronized void readFrom(DataInputStream dis) throws IOException
  {
    // Both header checks run before clear, so a foreign or mismatched stream leaves the current
    // contents untouched.
    if (dis.readInt() != PACKET_MAGIC)
      throw new IOException("Packet magic number mismatch");
    if (dis.readInt() != PACKET_VERSION)
      throw new IOException("Packet version mismatch");

    // After this point a failure leaves whatever items were already read in the map.
    clear();

    // A negative count is rejected as corrupt and a count over maxKeys as too many, before any key
    // is read.
    short numItems = dis.readShort();
    if (numItems < 0)
      throw new IOException("Packet corrupt");
    if (numItems > maxKeys)
      throw new IOException("Too many items in protocol packet");

    byte[] keyBytes;
    int length;
    short keyLength;
    String key;
    Object value;
    for (int i = 0; i < numItems; i++) {
      keyLength = dis.readShort();
      if (keyLength < 0)
        throw new IOException("Packet corrupt");
      if (keyLength > maxKeyLength)
        throw new IOException("Key too long");
      // The length is checked before this allocation, so a corrupt length cannot request a buffer
      // larger than maxKeyLength.
      keyBytes = new byte[keyLength];
      dis.readFully(keyBytes);
      key = new String(keyBytes, utf8);
      value = null;

      switch(dis.readShort()) {
        case STRING_TYPE:
          length = dis.readInt();
          if (length < 0)
            throw new IOException("Packet corrupt");
          // This caps the allocation at maxDataLength; a negative length was already rejected
          // above.
          if (length > maxDataLength)
            throw new IOException("Data too long");
          keyBytes = new byte[length];
          dis.readFully(keyBytes);
          value = new String(keyBytes, utf8);
          break;
        case BYTE_ARRAY_TYPE:
          length = dis.readInt();
          if (length < 0)
            throw new IOException("Packet corrupt");
          if (length > maxDataLength)
            throw new IOException("Data too long");
          keyBytes = new byte[length];
          dis.readFully(keyBytes);
          value = keyBytes;
          break;
        case INT_TYPE:
          value = new Integer(dis.readInt());
          break;
        case LONG_TYPE:
          value = new Long(dis.readLong());
          break;
        case DOUBLE_TYPE:
          value = new Double(dis.readDouble());
          break;
        case BOOLEAN_TYPE:
          value = new Boolean(dis.readBoolean());
          break;
        // An unknown tag stops the read, because the payload size of an unknown type is not known
        // and cannot be skipped.
        default: throw new IOException("Unknown data type in protocol packet");
      }

      // A duplicate key in the stream overwrites the earlier one, so the final map can hold fewer
      // entries than numItems.
      map.put(key, value);
    }
  }

  public void readFrom(byte[] packetBytes) throws IOException
  {
    readFrom(new ByteArrayInputStream(packetBytes));
  }

  public synchronized String toString()
  {
    // Example output: PKT[501]  id=7  raw=[2]{1 -3 }, with byte arrays printed as signed decimal
    // values.
    StringBuffer buf = new StringBuffer("PKT[" + PACKET_VERSION+"]");
    Object key;
    Object value;
    for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
      key = i.next();
      buf.append("  " + key + "=");
      value = map.get(key);
      if (value instanceof byte[]) {
        byte[] b = (byte[])value;
        buf.append("[" + b.length + "]{");
        for (int index = 0; index < b.length; index++)
          buf.append(b[index] + " ");   			
        buf.append("}");
      } else
        buf.append(value);
    }
    return buf.toString();
  }

  public void print()
  {
    System.out.println(toString());
  }

}

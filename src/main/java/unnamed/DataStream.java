package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An in-memory stream of values: written once, then read back in the same order.
 */
public final class DataStream {

   private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
   private final DataOutputStream out = new DataOutputStream(buffer);
   private DataInputStream in;

   /** Starts reading from the first value written. */
   public void rewind() {
      in = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
   }

   private DataInputStream input() throws IOException {
      if (in == null) {
         throw new IOException("stream not rewound");
      }
      return in;
   }

   public void writeBoolean(boolean v) throws IOException { out.writeBoolean(v); }
   public void writeByte(int v) throws IOException { out.writeByte(v); }
   public void writeInt(int v) throws IOException { out.writeInt(v); }
   public void writeLong(long v) throws IOException { out.writeLong(v); }
   public void writeFloat(float v) throws IOException { out.writeFloat(v); }
   public void writeDouble(double v) throws IOException { out.writeDouble(v); }
   public void writeString(String v) throws IOException { out.writeUTF(v); }
   public void write(byte[] v) throws IOException { out.write(v); }

   public boolean readBoolean() throws IOException { return input().readBoolean(); }
   public byte readByte() throws IOException { return input().readByte(); }
   public int readInt() throws IOException { return input().readInt(); }
   public long readLong() throws IOException { return input().readLong(); }
   public float readFloat() throws IOException { return input().readFloat(); }
   public double readDouble() throws IOException { return input().readDouble(); }
   public String readString() throws IOException { return input().readUTF(); }
   public void read(byte[] v) throws IOException { input().readFully(v); }
}

// Stand-in for the ADB client library io.github.muntashirakon.adb (served by no registry), written from
// the public ADB wire protocol: 24-byte little-endian message headers, CNXN, STLS, OPEN, OKAY, WRTE, CLSE.
package io.github.muntashirakon.adb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** One ADB message and its framing; the stand-in phone speaks the same. */
public final class AdbProtocol {
    public static final int CNXN = 0x4e584e43;
    public static final int STLS = 0x534c5453;
    public static final int OPEN = 0x4e45504f;
    public static final int OKAY = 0x59414b4f;
    public static final int WRTE = 0x45545257;
    public static final int CLSE = 0x45534c43;
    public static final int VERSION = 0x01000001;
    public static final int STLS_VERSION = 0x01000000;
    public static final int MAX_DATA = 256 * 1024;

    public final int command;
    public final int arg0;
    public final int arg1;
    public final byte[] data;

    public AdbProtocol(int command, int arg0, int arg1, byte[] data) {
        this.command = command;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.data = data == null ? new byte[0] : data;
    }

    public void write(OutputStream output) throws IOException {
        int checksum = 0;
        for (byte value : data) checksum += value & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(checksum).putInt(~command);
        synchronized (output) {
            output.write(header.array());
            output.write(data);
            output.flush();
        }
    }

    public static AdbProtocol read(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] raw = new byte[24];
        in.readFully(raw);
        ByteBuffer header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int command = header.getInt();
        int arg0 = header.getInt();
        int arg1 = header.getInt();
        int length = header.getInt();
        header.getInt();
        if (header.getInt() != ~command || length < 0 || length > MAX_DATA) throw new IOException("Malformed ADB message.");
        byte[] data = new byte[length];
        in.readFully(data);
        return new AdbProtocol(command, arg0, arg1, data);
    }
}

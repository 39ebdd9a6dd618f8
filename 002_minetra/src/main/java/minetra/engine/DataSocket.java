/*
 * Wraps a connected socket as one DataInput and DataOutput, with buffered streams sized to the
 * socket's send and receive buffers. Primitive reads and writes pass straight to those streams.
 * Objects travel as a four-byte length followed by a Java-serialized body, and incoming bodies are
 * checked against the class filter before they are rebuilt. Writes sit in the buffer until flush
 * is called, so a caller must flush after each message the peer should read.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import javax.security.auth.callback.Callback;

/**
 * Buffered data layer over a socket; on creation it first writes a single byte with value 1.
 */
public final class DataSocket implements DataInput, DataOutput
{
    /**
     * The classes the remote protocols send: exceptions, login callbacks and path mappers of any class,
     * and else only the project's own classes, basic java types, socket addresses and XML parse errors;
     * any other class is rejected.
     */
    static final ObjectInputFilter OBJECT_FILTER = ObjectInputFilter.rejectUndecidedClass(ObjectInputFilter.merge(
            ObjectInputFilter.allowFilter(c -> Throwable.class.isAssignableFrom(c) || Callback.class.isAssignableFrom(c)
                    || MinetraFederationFactoryIf.PathMapper.class.isAssignableFrom(c), ObjectInputFilter.Status.UNDECIDED),
            ObjectInputFilter.Config.createFilter("minetra.**;com.minetra.**;java.lang.*;java.util.*;java.math.*;"
                    + "java.net.SocketAddress;java.net.Inet*;javax.security.auth.callback.*;org.apache.xmlbeans.XmlError")));

    /**
     * Kept for closing, timeouts, the closed check and the local address.
     */
    private final Socket socket;
    private final DataInputStream dataIn;
    private final DataOutputStream dataOut;

    public DataSocket(Socket socket) throws IOException
    {
        this.socket = socket;
        // The output side is built and its leading byte queued before the input side exists; that
        // byte stays in the buffer until the first flush.
        dataOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), socket.getSendBufferSize()));
        dataOut.writeByte(1);
        dataIn = new DataInputStream(new BufferedInputStream(socket.getInputStream(), socket.getReceiveBufferSize()));
    }

    public Object readObject() throws IOException
    {
        // This length prefix is the one writeObject writes; readFully then blocks until that many
        // bytes arrive, or throws EOFException if the stream ends first.
        int size = readInt();
        byte[] data = new byte[size];
        readFully(data);
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        // A fresh stream per message means each body carries its own serialization header,
        // matching writeObject, which closes its stream after every object; no back-references are
        // shared between messages.
        ObjectInputStream ois = new ObjectInputStream(bis);
        // The filter must be in place before the first read, so every class in the body, nested
        // ones included, is checked.
        ois.setObjectInputFilter(OBJECT_FILTER);
        try
        {
            return ois.readObject();
        }
        catch(ClassNotFoundException cnfe)
        {
            // ClassNotFoundException is wrapped so callers only have to handle IOException.
            IOException ioe = new IOException();
            ioe.initCause(cnfe);
            throw ioe;
        }
    }

    public void writeObject(Object object) throws IOException
    {
        // The object is serialized to memory first so its exact byte count is known for the
        // prefix; a 120-byte body goes out as four bytes holding 120 and then the 120 bytes, 124
        // in all.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(object);
        // Closing pushes the serializer's buffered block data into bos, so size() below counts the
        // whole body.
        oos.close();

        writeInt(bos.size());
        // Only queued here; nothing reaches the peer until flush.
        bos.writeTo(dataOut);
    }

    public boolean isClosed()
    {
        return socket.isClosed();
    }

    public void flush() throws IOException
    {
        dataOut.flush();
    }

    /**
     * The socket is closed directly, so bytes still buffered in dataOut are not sent, and any
     * close error is dropped.
     */
    public void close()
    {
        try
        {
            socket.close();
        }
        catch(IOException ignored)
        {
        }
    }

    /**
     * The timeout is in milliseconds and applies to blocking reads; zero waits without limit.
     */
    public void setSoTimeout(int timeout) throws IOException
    {
        socket.setSoTimeout(timeout);
    }

    /**
     * Hands this socket's local address to the server's interruptRemoteSession.
     */
    public void publishLocalAddress(ServerEndpoint server)
    {
        server.interruptRemoteSession(socket.getLocalSocketAddress());
    }

    public boolean readBoolean() throws IOException
    {
        return dataIn.readBoolean();
    }

    public byte readByte() throws IOException
    {
        return dataIn.readByte();
    }

    public char readChar() throws IOException
    {
        return dataIn.readChar();
    }

    public double readDouble() throws IOException
    {
        return dataIn.readDouble();
    }

    public float readFloat() throws IOException
    {
        return dataIn.readFloat();
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        dataIn.readFully(b, off, len);
    }

    public void readFully(byte[] b) throws IOException
    {
        dataIn.readFully(b);
    }

    public int readInt() throws IOException
    {
        return dataIn.readInt();
    }

    public String readLine() throws IOException
    {
        return dataIn.readLine();
    }

    public long readLong() throws IOException
    {
        return dataIn.readLong();
    }

    public short readShort() throws IOException
    {
        return dataIn.readShort();
    }

    public int readUnsignedByte() throws IOException
    {
        return dataIn.readUnsignedByte();
    }

    public int readUnsignedShort() throws IOException
    {
        return dataIn.readUnsignedShort();
    }

    /**
     * Expects the two-byte length prefix and modified UTF-8 that writeUTF produces.
     */
    public String readUTF() throws IOException
    {
        return dataIn.readUTF();
    }

    public int skipBytes(int n) throws IOException
    {
        return dataIn.skipBytes(n);
    }

    /**
     * Only the low eight bits of b are written.
     */
    public void write(int b) throws IOException
    {
        dataOut.write(b);
    }

    public void write(byte[] b) throws IOException
    {
        dataOut.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        dataOut.write(b, off, len);
    }

    public void writeBoolean(boolean v) throws IOException
    {
        dataOut.writeBoolean(v);
    }

    public void writeByte(int v) throws IOException
    {
        dataOut.writeByte(v);
    }

    /**
     * Only the low byte of each char is written, so characters above 255 lose their high bits.
     */
    public void writeBytes(String s) throws IOException
    {
        dataOut.writeBytes(s);
    }

    public void writeChar(int v) throws IOException
    {
        dataOut.writeChar(v);
    }

    public void writeChars(String s) throws IOException
    {
        dataOut.writeChars(s);
    }

    public void writeDouble(double v) throws IOException
    {
        dataOut.writeDouble(v);
    }

    public void writeFloat(float v) throws IOException
    {
        dataOut.writeFloat(v);
    }

    public void writeInt(int v) throws IOException
    {
        dataOut.writeInt(v);
    }

    public void writeLong(long v) throws IOException
    {
        dataOut.writeLong(v);
    }

    public void writeShort(int v) throws IOException
    {
        dataOut.writeShort(v);
    }

    public void writeUTF(String s) throws IOException
    {
        dataOut.writeUTF(s);
    }

}

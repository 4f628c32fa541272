/*
 * STAND-IN for the PC program that WelroRel drives. The real one runs beside PowerPoint on a PC and is
 * not part of this repository; PowerPoint itself is not rebuilt. This one speaks the app's wire
 * protocol (big-endian): it answers discovery on 225.0.0.12:29899 with its own name and TCP port,
 * serves TCP, keeps the current slide (1..n) and whether the show runs, answers GET_SLIDE_IMAGE with a
 * PNG made for the current slide and GET_SLIDE_NOTE with its note, checks the password when one is
 * set, and records every message it receives, decoded, for tests to read.
 */
package com.welrorel.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

public class PcServer {
    private static final int MAGIC = 129388;
    private static final String GROUP = "225.0.0.12";
    private static final int DISCOVERY_PORT = 29899;

    private final String mName;
    private final int mTcpPort;
    private final int mSlideCount = 10;
    private final Map<Integer, String> mNotes = new HashMap<>();
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> mClients = Collections.synchronizedList(new ArrayList<>());
    private volatile int mSlide = 1;
    private volatile boolean mShowRunning;
    private String mPassword;
    private ServerSocket mServerSocket;
    private MulticastSocket mDiscoverySocket;

    public PcServer(String name, int tcpPort) {
        mName = name;
        mTcpPort = tcpPort;
    }

    /** With a password set, each connection first gets a challenge. */
    public PcServer setPassword(String password) {
        mPassword = password;
        return this;
    }

    public void setNote(int slide, String note) {
        mNotes.put(slide, note);
    }

    public String note(int slide) {
        return mNotes.getOrDefault(slide, "Note of slide " + slide);
    }

    public int slide() {
        return mSlide;
    }

    public boolean showRunning() {
        return mShowRunning;
    }

    /** Everything received so far: "connected", "closed", or a message as its decoded numbers. */
    public List<String> received() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    /** Waits up to 5 s until the given entries were received one after another. */
    public boolean awaitReceived(String... entries) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (Collections.indexOfSubList(received(), Arrays.asList(entries)) >= 0) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    public PcServer start() throws IOException {
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(mTcpPort));
        InetAddress group = InetAddress.getByName(GROUP);
        // bound to the group's address, so that unicast replies to the phone's port never land here
        mDiscoverySocket = new MulticastSocket(new InetSocketAddress(group, DISCOVERY_PORT));
        mDiscoverySocket.joinGroup(group);
        startThread(this::acceptClients);
        startThread(this::answerDiscovery);
        return this;
    }

    /** Closes the connections to the phone, as a PC that goes away does; the server stays. */
    public void dropClients() {
        synchronized (mClients) {
            for (Socket socket : mClients) {
                close(socket);
            }
        }
    }

    public void stop() {
        close(mServerSocket);
        mDiscoverySocket.close();
        dropClients();
    }

    /** Sends raw bytes to every connected phone. */
    public void send(byte[] bytes) throws IOException {
        synchronized (mClients) {
            for (Socket socket : mClients) {
                synchronized (socket) {
                    socket.getOutputStream().write(bytes);
                }
            }
        }
    }

    private void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "PcServer " + mName);
        thread.setDaemon(true);
        thread.start();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[1024];
        try (DatagramSocket replySocket = new DatagramSocket()) {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mDiscoverySocket.receive(packet);
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                if (packet.getLength() < 5 || in.readInt() != MAGIC || in.readByte() != 11) {
                    continue;
                }
                byte[] name = mName.getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(MAGIC);
                out.writeByte(0);           // SERVER_INFO
                out.writeByte(0);           // flags
                out.writeShort(mTcpPort);
                out.writeByte(1);           // version
                out.writeByte(1);           // system type
                out.writeByte(name.length);
                out.write(name);
                byte[] reply = bytes.toByteArray();
                replySocket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
            }
        } catch (IOException e) {
            // the socket was closed: stop answering
        }
    }

    private void acceptClients() {
        try {
            while (true) {
                Socket socket = mServerSocket.accept();
                mClients.add(socket);
                startThread(() -> serve(socket));
            }
        } catch (IOException e) {
            // the server socket was closed
        }
    }

    private void serve(Socket socket) {
        mReceived.add("connected");
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] salt = new byte[5];
            byte[] random = new byte[5];
            if (mPassword != null) {
                new SecureRandom().nextBytes(salt);
                new SecureRandom().nextBytes(random);
                reply(socket, out, 4, concat(salt, random), false);
            }
            while (true) {
                int type = in.readUnsignedByte();
                String entry = String.valueOf(type);
                switch (type) {
                    case 8:
                        entry += " " + in.readByte();
                        break;
                    case 12:
                        byte[] hash = new byte[in.readInt()];
                        in.readFully(hash);
                        boolean right = mPassword != null && Arrays.equals(hash, passwordHash(salt, random));
                        reply(socket, out, right ? 5 : 6, null, false);
                        entry += right ? " accepted" : " rejected";
                        break;
                    case 19:
                        entry += " " + in.readByte() + " " + in.readByte() + " " + in.readByte();
                        break;
                    case 20:
                        entry += " " + in.readShort() + " " + in.readShort() + " " + in.readShort() + " " + in.readShort();
                        break;
                    case 14:
                        reply(socket, out, 2, note(mSlide).getBytes(StandardCharsets.UTF_8), true);
                        break;
                    case 15:
                        reply(socket, out, 3, slideImage(mSlide), true);
                        break;
                    default:
                        presentation(type);
                        break;
                }
                mReceived.add(entry);
            }
        } catch (Exception e) {
            // the phone or this server closed the connection
        } finally {
            close(socket);
            mClients.remove(socket);
            mReceived.add("closed");
        }
    }

    private void presentation(int command) {
        switch (command) {
            case 0: mSlide = 1; mShowRunning = true; break;     // show from the first slide
            case 1: mShowRunning = true; break;                 // show from the current slide
            case 2: mSlide = 1; break;
            case 3: mSlide = mSlideCount; break;
            case 4: mSlide = Math.max(1, mSlide - 1); break;
            case 5: mSlide = Math.min(mSlideCount, mSlide + 1); break;
            case 6: mShowRunning = false; break;
            default: break;
        }
    }

    private byte[] passwordHash(byte[] salt, byte[] random) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(mPassword.getBytes(StandardCharsets.UTF_8));
        sha1.update(salt);
        byte[] first = sha1.digest();
        sha1.update(first);
        sha1.update(random);
        return sha1.digest();
    }

    /** A PNG for the slide: (40 + slide) x 30 pixels of noise seeded by the slide, a few KB. */
    public static byte[] slideImage(int slide) throws IOException {
        BufferedImage image = new BufferedImage(40 + slide, 30, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(slide);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void reply(Socket socket, DataOutputStream out, int type, byte[] payload, boolean withLength)
            throws IOException {
        synchronized (socket) {
            out.writeByte(type);
            if (withLength) {
                out.writeInt(payload.length);
            }
            if (payload != null) {
                out.write(payload);
            }
            out.flush();
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}

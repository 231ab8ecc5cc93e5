// Stand-in for the live show's video source (the broadcaster the player SDK receives from): a TCP
// server that sends each client a short stream generated here, 64x64 H.264 at 25 fps and silent
// stereo 48 kHz AAC, in a loop and in real time, as records that the native stand-in
// (stubs/native/jwrapper.c, whose top comment gives the record layout) reads. The SDK's URL for
// it is zixi://127.0.0.1:PORT/oot. Nothing is fetched: parameter sets, slices and AAC frames are
// written bit by bit below. Run alone: StreamSource [port], default 7088.
package standin.stream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamSource {
    static final int VIDEO_INFO = 1, AUDIO_INFO = 2, VIDEO_FRAME = 3, AUDIO_FRAME = 4;
    public static final int WIDTH = 64, HEIGHT = 64, FPS = 25, SAMPLE_RATE = 48000, CHANNELS = 2;
    static final int SAMPLE_RATE_INDEX = 3, AAC_LC = 2;
    static final int GOP = 25, LOOP = 50;                              // an IDR each second, 2 s looped
    static final long VIDEO_TICKS = 90000 / FPS, AUDIO_TICKS = 90000L * 1024 / SAMPLE_RATE; // 90 kHz
    static final byte[] START_CODE = {0, 0, 0, 1};

    private final byte[] sps = nal(sps()), pps = nal(pps()), adts = adts();
    private final byte[][] accessUnits = new byte[LOOP][];
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private Thread accept;
    private long startNanos;
    private volatile long lastPts = -1;

    public StreamSource() {
        for (int i = 0; i < LOOP; i++) {
            accessUnits[i] = i % GOP == 0 ? concat(sps, pps, nal(idrSlice(i / GOP % 2))) : nal(pSlice(i % GOP % 16));
        }
    }

    /** Listens on port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        startNanos = System.nanoTime();
        accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    Thread send = new Thread(() -> serve(client), "StreamSource-client");
                    send.setDaemon(true);
                    send.start();
                }
            } catch (IOException stopped) {
                // the server socket was closed
            }
        }, "StreamSource");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** The source goes away: the server and every client connection close. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        accept.join(); // until then a connection may still be accepted
        for (Socket client : clients) client.close();
    }

    /** The pts (90 kHz) of the last frame sent, -1 before any. */
    public long lastPts() {
        return lastPts;
    }

    public static void main(String[] args) throws Exception {
        int port = new StreamSource().start(args.length > 0 ? Integer.parseInt(args[0]) : 7088);
        System.out.println("stream source on zixi://127.0.0.1:" + port + "/oot");
        Thread.currentThread().join();
    }

    // A live stream: the clock runs from start(); a client joins at the next IDR.
    private void serve(Socket client) {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()))) {
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            DataOutputStream i = new DataOutputStream(info);
            i.writeShort(WIDTH); i.writeShort(HEIGHT); i.writeShort(FPS);
            i.writeShort(sps.length); i.write(sps); i.writeShort(pps.length); i.write(pps);
            record(out, VIDEO_INFO, info.toByteArray());
            info.reset();
            i.writeByte(AAC_LC); i.writeByte(SAMPLE_RATE_INDEX); i.writeByte(CHANNELS); i.writeInt(SAMPLE_RATE);
            record(out, AUDIO_INFO, info.toByteArray());
            out.flush();

            long now = (System.nanoTime() - startNanos) * 90000 / 1_000_000_000L;
            long v = (now / VIDEO_TICKS / GOP + 1) * GOP;
            long a = (v * VIDEO_TICKS + AUDIO_TICKS - 1) / AUDIO_TICKS;
            while (true) {
                boolean video = v * VIDEO_TICKS <= a * AUDIO_TICKS;
                long pts = video ? v * VIDEO_TICKS : a * AUDIO_TICKS;
                long wait = startNanos + pts * 1_000_000_000L / 90000 - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                byte[] data = video ? accessUnits[(int) (v++ % LOOP)] : adts;
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                new DataOutputStream(frame).writeLong(pts);
                frame.write(data);
                record(out, video ? VIDEO_FRAME : AUDIO_FRAME, frame.toByteArray());
                out.flush();
                if (!video) a++;
                lastPts = pts;
            }
        } catch (IOException | InterruptedException gone) {
            // the client left or the source stopped
        } finally {
            clients.remove(client);
        }
    }

    private static void record(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
    }

    // H.264 (ITU-T H.264 7.3): Baseline, 4x4 macroblocks, POC type 2, CAVLC.
    private static Bits sps() {
        return new Bits().u(8, 0x67).u(8, 66).u(8, 0xC0).u(8, 10)     // NAL header, profile, constraints, level 1.0
                .ue(0).ue(0).ue(2).ue(1).u(1, 0)                       // sps id, log2_max_frame_num - 4, poc type, ref frames, gaps
                .ue(WIDTH / 16 - 1).ue(HEIGHT / 16 - 1).u(1, 1).u(1, 1) // size in macroblocks, frame_mbs_only, direct_8x8
                .u(1, 0).u(1, 0).trailing();                           // no cropping, no VUI
    }

    private static Bits pps() {
        return new Bits().u(8, 0x68).ue(0).ue(0).u(1, 0).u(1, 0)      // pps id, sps id, CAVLC, no bottom field poc
                .ue(0).ue(0).ue(0).u(1, 0).u(2, 0)                     // slice groups, ref idx l0/l1, no weighted prediction
                .se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0).trailing(); // qp, qs, chroma offset, deblocking control
    }

    // Every macroblock I_16x16 with DC prediction and no residual: a flat grey picture.
    private static Bits idrSlice(int idrPicId) {
        Bits b = new Bits().u(8, 0x65).ue(0).ue(7).ue(0).u(4, 0).ue(idrPicId) // first mb, I slice, pps, frame_num, idr id
                .u(1, 0).u(1, 0).se(0).ue(1);                                // ref marking, qp delta, no deblocking
        for (int mb = 0; mb < WIDTH / 16 * HEIGHT / 16; mb++) {
            b.ue(3).ue(0).se(0).u(1, 1); // I_16x16_2_0_0, chroma DC, qp delta 0, DC coeff_token: none
        }
        return b.trailing();
    }

    // Every macroblock skipped: the picture repeats.
    private static Bits pSlice(int frameNum) {
        return new Bits().u(8, 0x41).ue(0).ue(5).ue(0).u(4, frameNum)   // first mb, P slice, pps, frame_num
                .u(1, 0).u(1, 0).u(1, 0).se(0).ue(1)                     // no overrides, no reordering, ref marking
                .ue(WIDTH / 16 * HEIGHT / 16).trailing();                // mb_skip_run over the picture
    }

    // AAC-LC (ISO 14496-3): ADTS header, then a channel pair element of two silent channels
    // (max_sfb 0) and the end element: 1024 samples of silence.
    private static byte[] adts() {
        Bits raw = new Bits().u(3, 1).u(4, 0).u(1, 0);    // CPE, tag, no common window
        for (int ch = 0; ch < CHANNELS; ch++) {
            raw.u(8, 100).u(1, 0).u(2, 0).u(1, 0).u(6, 0).u(1, 0) // global gain, ics_info: long window, max_sfb 0
                    .u(1, 0).u(1, 0).u(1, 0);                      // no pulse, TNS or gain control data
        }
        byte[] payload = raw.u(3, 7).bytes();             // END
        Bits header = new Bits().u(12, 0xFFF).u(1, 0).u(2, 0).u(1, 1)  // sync, MPEG-4, layer, no CRC
                .u(2, AAC_LC - 1).u(4, SAMPLE_RATE_INDEX).u(1, 0).u(3, CHANNELS).u(4, 0)
                .u(13, 7 + payload.length).u(11, 0x7FF).u(2, 0);       // frame length, fullness, 1 block
        return concat(header.bytes(), payload);
    }

    // NAL unit with its start code; emulation prevention bytes inserted after the header byte.
    private static byte[] nal(Bits rbsp) {
        byte[] r = rbsp.bytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START_CODE, 0, 4);
        out.write(r[0]);
        int zeros = 0;
        for (int i = 1; i < r.length; i++) {
            if (zeros == 2 && (r[i] & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(r[i]);
            zeros = r[i] == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** Bit writer, most significant bit first. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;

        Bits u(int n, long value) {
            for (int i = n - 1; i >= 0; i--) {
                current = current << 1 | (int) (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) { // Exp-Golomb
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(bits - 1, 0).u(bits, value + 1);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits trailing() { // rbsp stop bit and alignment
            u(1, 1);
            return count == 0 ? this : u(8 - count, 0);
        }

        byte[] bytes() {
            if (count != 0) u(8 - count, 0);
            return out.toByteArray();
        }
    }
}

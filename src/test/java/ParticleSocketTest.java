/*
 * Exercises ParticleSocket sending and receiving, with a sender and a receiver opened on the same
 * port in one process. Sockets built with two extra numbers carry an id, and
 * testOwnIdStampedOnWhatItSends shows 1, 2 becoming "0.0.0.1.0.0.0.2". Receive options, automatic
 * acks, fragmentation and raw bytes are tested against such ids. The helper await makes a socket
 * non-blocking and polls receiveFiltered for up to two seconds, so a lost packet fails a test
 * instead of hanging it.
 */
import edu.zendalix.particles.libParticle.P_FILTER;
import edu.zendalix.particles.libParticle.ParticleFilter;
import edu.zendalix.particles.libParticle.ParticlePacket;
import edu.zendalix.particles.libParticle.ParticleSocket;
import edu.zendalix.particles.libParticle.ParticleSrcId;
import edu.zendalix.particles.libParticle.ParticleTuple;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

import junit.framework.TestCase;

public class ParticleSocketTest extends TestCase {

    static {
        System.loadLibrary("particleJava");
    }

    /**
     * JUnit 3 builds a new test instance for each test method, so each test gets a fresh socket on
     * port 1133 from this initializer.
     */
    protected ParticleSocket outSocket = new ParticleSocket(1133);

    public void testSendFileAfterSendBug(){
        Random rand = new Random();
        short[] data = new short[2000];

        ParticlePacket pck = new ParticlePacket();
        // An empty packet goes out first, and its getSrcId then addresses the file below.
        outSocket.send(pck);

        for(int i = 0; i < data.length; i++){
            // nextInt(255) yields 0 to 254, all within one byte.
            data[i] = (short)rand.nextInt(255);
        }
        outSocket.sendFile(outSocket, data, pck.getSrcId(), "mfr");
    }

    public void testSendFileImplemented(){
        Random rand = new Random();
        short[] data = new short[2000];
        ParticleSrcId dst = new ParticleSrcId("1.1.1.1.2.2.2.2");

        for(int i = 0; i < data.length; i++){
            data[i] = (short)rand.nextInt(255);
        }
        // 2000 values go to a fixed id with type "mfr"; the test only checks that nothing throws.
        outSocket.sendFile(outSocket, data, dst, "mfr");
    }

    // The tests below use ports of their own and never wait more than a few seconds.

    private static ParticlePacket packet(String type, short... data) {
        // Builds a packet with one tuple of the given type holding the given values.
        ParticlePacket p = new ParticlePacket();
        p.aclAdd(type, data, 0);
        return p;
    }

    /** Polls without blocking, for up to two seconds, for a packet that passes f (null: any). */
    private static ParticlePacket await(ParticleSocket s, ParticleFilter f) {
        // The socket stays non-blocking after this call returns.
        s.setBlocking(0);
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            ParticlePacket p = s.receiveFiltered(null, f);
            if (p != null) return p;
            // Waits about 5 ms (5,000,000 ns) between polls.
            LockSupport.parkNanos(5000000);
        }
        return null;
    }

    public void testReceiveFilteredSkipsWhatFails() {
        ParticleSocket out = new ParticleSocket(1141), in = new ParticleSocket(1141);
        // Both packets reach in. The filter rejects "skip", whose tuple differs, so await must
        // pass over it and return "keep".
        out.send(packet("skip", (short) 1));
        out.send(packet("keep", (short) 2));
        ParticleTuple keep = new ParticleTuple("keep", new short[] {2}, 0);
        ParticleFilter f = new ParticleFilter("keep");
        f.add(P_FILTER.FILTER_TYPE_ACL | P_FILTER.FILTER_CONCAT_AND, keep.toFilter());
        assertEquals("keep", await(in, f).firstAcl().getAclType());
    }

    public void testNonBlockingGivesNullAndCloseStopsSends() {
        ParticleSocket s = new ParticleSocket(1142);
        s.setBlocking(0);
        // With nothing queued, a non-blocking receive returns null instead of waiting.
        assertNull(s.receive(null));
        s.close();
        try {
            s.send(new ParticlePacket());
            fail("sent on a closed socket");
        } catch (IllegalStateException e) { /* expected */ }
    }

    public void testRecvOptionKeepsWhatIsAddressedToIt() {
        ParticleSocket out = new ParticleSocket(1143), in = new ParticleSocket(1, 2, 1143);
        // Option 1 makes in keep only packets addressed to its own id 0.0.0.1.0.0.0.2. The packet
        // for 9.9.9.9.9.9.9.9 is dropped even though it was sent first.
        in.setRecvOption(1);
        out.sendAddressed(packet("other", (short) 1), new ParticleSrcId("9.9.9.9.9.9.9.9"));
        out.sendAddressed(packet("mine", (short) 2), new ParticleSrcId("0.0.0.1.0.0.0.2"));
        assertEquals("mine", await(in, null).firstAcl().getAclType());
    }

    public void testSendAckedAnsweredByAutoAck() {
        final ParticleSocket in = new ParticleSocket(1, 2, 1144);
        ParticleSocket out = new ParticleSocket(3, 4, 1144), watch = new ParticleSocket(1144);
        ParticleSrcId inId = new ParticleSrcId("0.0.0.1.0.0.0.2");
        in.setAutoAck(1);
        // Polls in on another thread while the main thread waits in sendAcked, so in receives the
        // packet and can answer it.
        new Thread(() -> await(in, null)).start();

        ParticlePacket p = packet("ask", (short) 1);
        p.setSeq((short) 7);
        out.setRetry((short) 0, 5000);
        long start = System.currentTimeMillis();
        out.sendAcked(null, p, inId);
        // sendAcked must return in under two seconds, which the message ties to an ack arriving.
        assertTrue("no ack came", System.currentTimeMillis() - start < 2000);

        ParticleFilter fromIn = new ParticleFilter("from in");
        fromIn.add(P_FILTER.FILTER_TYPE_ID | P_FILTER.FILTER_CONCAT_AND, inId.toFilter());
        // The watch socket sees the packet from in, whose ack field must carry the sequence number
        // 7 set above.
        assertEquals(7, await(watch, fromIn).getAck());
    }

    public void testSendFileReceivedInOrder() throws InterruptedException {
        final ParticleSocket in = new ParticleSocket(1, 2, 1145);
        ParticleSocket out = new ParticleSocket(3, 4, 1145);
        in.setAutoAck(1);
        in.setRecvOption(1);
        // At 100 values per fragment, 250 values split into 100, 100 and 50, numbered 0, 1 and 2.
        out.setFragOption(100);
        short[] data = new short[250];
        for (int i = 0; i < data.length; i++) {
            data[i] = (short) (i % 256);
        }
        final short[] got = new short[data.length];
        final StringBuilder seqs = new StringBuilder();
        Thread receiver = new Thread(() -> {
            for (int n = 0; n < got.length; ) {
                ParticlePacket p = await(in, null);
                if (p == null) return;
                short[] part = p.firstAcl().toArray();
                // Each fragment's values are copied at offset n, so got rebuilds data only if the
                // fragments arrive in order.
                System.arraycopy(part, 0, got, n, part.length);
                n += part.length;
                seqs.append(p.getSeq()).append(' ');
            }
        });
        receiver.start();
        out.sendFile(null, data, new ParticleSrcId("0.0.0.1.0.0.0.2"), "mfr");
        // Waits at most three seconds. If the receiver gave up early, the assertions below fail.
        receiver.join(3000);
        assertEquals("0 1 2 ", seqs.toString());
        assertTrue(Arrays.equals(data, got));
    }

    public void testRawBytesParseAndResend() throws Exception {
        ParticleSocket out = new ParticleSocket(1146), in = new ParticleSocket(1146);
        ParticlePacket sent = packet("raw", (short) 1, (short) 2, (short) 3);
        out.send(sent);
        File file = File.createTempFile("particle", ".raw");
        file.deleteOnExit();
        // Writes the bytes of one received packet to the file and returns their count, which must
        // equal the file size.
        int n = in.receiveRaw(file.getPath(), 2000);
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(n, bytes.length);
        short[] raw = new short[n];
        for (int i = 0; i < n; i++) {
            // Java bytes are signed; masking with 0xFF restores 0 to 255, so -1 becomes 255.
            raw[i] = (short) (bytes[i] & 0xFF);
        }
        ParticlePacket parsed = new ParticlePacket();
        parsed.parse(raw);
        assertEquals(sent.firstAcl(), parsed.firstAcl());

        // The same bytes, sent again as they are, must arrive as an equal packet.
        out.sendRaw(raw);
        assertEquals(sent.firstAcl(), await(in, null).firstAcl());

        // Flipping the low bit of one byte near the end must make parse reject the bytes with
        // IllegalArgumentException.
        raw[n - 3] ^= 1;
        try {
            parsed.parse(raw);
            fail("a changed byte passed the checksum");
        } catch (IllegalArgumentException e) { /* expected */ }
    }

    public void testOwnIdStampedOnWhatItSends() {
        ParticleSocket out = new ParticleSocket(1, 2, 1147), in = new ParticleSocket(1147);
        out.send(new ParticlePacket());
        // The id given as 1, 2 at construction must appear as the source of the packet it sends.
        assertEquals("0.0.0.1.0.0.0.2", await(in, null).getSrcId().toString());
    }
}

/*
 * Round-trips a packet with two tuples over a ParticleSocket on port 1111, and checks that parse
 * rejects bad bytes. setUp builds the packet and starts a thread that resends it every 100 ms
 * while sending is true. tearDown clears the flag and joins the thread, so its socket is closed
 * before the next test opens the port. It then rethrows any send failure the thread recorded. The
 * volatile fields carry sending and sendFailure between the test thread and the sender.
 */
import edu.zendalix.particles.libParticle.ParticlePacket;
import edu.zendalix.particles.libParticle.ParticleSocket;
import edu.zendalix.particles.libParticle.ParticleTuple;

import junit.framework.TestCase;

public class ParticlePacketTest extends TestCase {

    protected ParticlePacket pck;
    protected ParticleTuple tuple;
    protected Thread sender;
    protected volatile boolean sending;
    protected volatile Exception sendFailure;

    protected short[] data = {1,2,0,4};
    protected String[] tupleTypes = {"sda", "sdb"};

    static {
        System.loadLibrary("particleJava");
    }

    @Override
    public void setUp(){
        pck = new ParticlePacket();
        pck.aclAdd(tupleTypes[0], data, 0);
        pck.aclAdd(tupleTypes[1], data, 0);

        /* sending the pck over the network until tearDown */
        sending = true;
        sender = new Thread()
        {
            public void run() {
                final ParticleSocket sock = new ParticleSocket(1111);
                while (sending){
                    try{
                        sock.send(pck);
                        // The 100 ms pause also bounds how long tearDown waits in join once
                        // sending turns false.
                        sleep(100);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // tearDown fails the running test with it.
                        sendFailure = e;
                        break;
                    }
                }
                sock.close();
            }
        };
        sender.start();
    }

    @Override
    public void tearDown() throws Exception {
        sending = false;
        sender.join();
        if (sendFailure != null) throw sendFailure;
    }

    public void testPacketRecvProperties() {
        final ParticleSocket insock = new ParticleSocket(1111);
        // Takes one packet from the sender thread; its tuples are then checked against pck.
        ParticlePacket recv = insock.receive(insock);

        recv.getSrcId().toArray();
        recv.getSrcId().toString();    // TODO the toString could be used to compare

        for (int i = 0; i < 8; i++) {
        }

        recv.getLocation().toArray(); // TODO verify this data
        recv.getLocation().toString();


        // Walks the received packet's tuples, which must match what was sent.
        tuple = recv.firstAcl();
        int i=0;
        while (tuple != null) {
            System.gc();
            // Types must come in the order aclAdd gave them: "sda", then "sdb".
            assertEquals(tupleTypes[i], tuple.getAclType());
            for (int j = 0; j < tuple.length(); j++) {
                assertEquals(data[j], tuple.getAclByte(j));
            }

            tuple = recv.nextAcl(tuple);
            i++;
        }
        // Exactly two tuples: the walk ends when nextAcl returns null after the second.
        assertEquals(tupleTypes.length, i);
        recv.getSeq();
        recv.getAck();
     }

    public void testParseSignature(){
        ParticlePacket p = new ParticlePacket();
        // Bytes that do not form a valid packet must make parse throw.
        short[] input = {0x01, 0x02, 0x04, 0x00, 0x01};
        try{
            p.parse(input);
            fail();
        }
        catch (Exception e){/*nothing*/}
    }
}

import edu.zendalix.particles.libParticle.ParticlePacket;
import edu.zendalix.particles.libParticle.ParticleSocket;
import edu.zendalix.particles.libParticle.ParticleSrcId;

import java.util.Random;

import junit.framework.TestCase;

public class ParticleSocketTest extends TestCase {

    static {
        System.loadLibrary("particleJava");
    }

    /**
     * One socket on port 1133 per test instance, since JUnit creates an instance for each test
     * method.
     */
    protected ParticleSocket outSocket = new ParticleSocket(1133);

    public void testSendFileAfterSendBug(){
        Random rand = new Random();
        short[] data = new short[2000];

        ParticlePacket pck = new ParticlePacket();
        // Sending a packet first, then a file, checks that an earlier send does not break
        // sendFile.
        outSocket.send(pck);

        for(int i = 0; i < data.length; i++){
            // nextInt(255) gives 0 to 254, always within one unsigned byte.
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
        outSocket.sendFile(outSocket, data, dst, "mfr");
    }
}

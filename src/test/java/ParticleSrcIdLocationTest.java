import edu.zendalix.particles.libParticle.ParticleLocation;
import edu.zendalix.particles.libParticle.ParticleSrcId;

import java.util.Arrays;

import junit.framework.TestCase;

public class ParticleSrcIdLocationTest extends TestCase {

    static {
        System.loadLibrary("particleJava");
    }

    //TODO: OverFlowException all the array borders o the constructors
    // Especially toArray()-Test, length is fixed

    //TODO: Compare input Object with output Object
    public void testSrcId(){
        // The leading zeros make these octal literals, but every digit is below 8 so the values
        // stay decimal-equal.
        short[] input = new short[] {01, 02, 03, 00, 255, 25, 8, 9};
        String inputStr = new String("1.2.3.0.255.25.8.9");

        // array constructor and toString test
        ParticleSrcId srcId1 = new ParticleSrcId(input);
        assertEquals(inputStr, srcId1.toString());

        // string constructor and toString test
        ParticleSrcId newSrcId = new ParticleSrcId(inputStr);
        assertEquals(inputStr, newSrcId.toString());
    }

    /**
     * Only 2 of the 8 required fields, so the string constructor must throw.
     */
    public void testWrongSrcId(){
        String inputStr = new String("1.2");

        try{
            new ParticleSrcId(inputStr);
            fail();
        }
        catch (Exception e) { /* nothing */ }
    }

    // todo test wrong length {2}, {1.1.1.1.1.1.1.1.1.1.1.1.1.1.1.1.1.1.1.1.1.1},

    public void testOverflowSrcId(){
        // Ten values given; an id holds eight, so the expected string holds the first eight.
        short[] input = new short[] {01, 02, 03, 00, 255, 25, 8, 9, 10, 2};
        ParticleSrcId srcId = new ParticleSrcId(input);
        assertEquals("1.2.3.0.255.25.8.9", srcId.toString());
    }

    //TODO: OverFlowException all the array borders o the constructors
    // Especially toArray()-Test, length is fixed

    //TODO: Compare input Object with output Object
    public void testLocation(){
        // A location is 44 values; all zero here, matching the 44 zero fields of inputStr.
        short[] input = new short[44];
        Arrays.fill(input, (short)0x00);

        String inputStr = new String("0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0");

        // array constructor and toString test
        ParticleLocation location1 = new ParticleLocation(input);
        assertEquals(inputStr, location1.toString());

        // string constructor and toString test
        ParticleLocation location2 = new ParticleLocation(inputStr);
        assertEquals(inputStr, location2.toString());
    }

    public void testSemanticLocation(){
        short[] input = new short[44];
        Arrays.fill(input, (short)0x00);

        ParticleLocation loc = new ParticleLocation(input);
        assertNotNull(loc.getRoot());
        assertNotNull(loc.getNode(1));
        assertNotNull(loc.getNode(2));
        assertNotNull(loc.getNode(3));
        assertNotNull(loc.getNode(4));
        // All-zero bytes still decode to these non-zero coordinates, so x, y, z and deviation
        // carry fixed offsets or scaling.
        assertEquals(30000, loc.getX());
        assertEquals(1000, loc.getY());
        assertEquals(2800, loc.getZ());
        assertEquals(178, loc.getDeviation());
    }

    // todo wrong argument lengths

    public void testEquals() {
       ParticleSrcId id1 = new ParticleSrcId("1.1.1.1.192.123.0.2");
       ParticleSrcId id2 = new ParticleSrcId("1.1.1.1.192.123.0.2");
       ParticleSrcId id3 = new ParticleSrcId("1.1.1.1.192.123.0.3");

       // Relies on equals comparing content, since id1 and id2 are distinct objects; id3 differs
       // only in the last field.
       assertEquals(id1, id2);
    }

    public void testWrongInputs() {
        String[] ids = {"1.2.3.4.5.6.7.999", "1.2.3.4.5.6.7.8.9", "1.2.3.4.5.6.7."};
        for (String text : ids) {
            try {
                new ParticleSrcId(text);
                fail(text);
            } catch (IllegalArgumentException e) { /* expected */ }
        }
        try {
            new ParticleSrcId(new short[] {1, 2, 3, 4, 5, 6, 7});
            fail("seven values");
        } catch (IllegalArgumentException e) { /* expected */ }
        try {
            new ParticleLocation(new short[44]).getNode(5);
            fail("depth 5");
        } catch (IllegalArgumentException e) { /* expected */ }
    }
}

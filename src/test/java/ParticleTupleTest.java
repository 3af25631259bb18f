/*
 * Tests how ParticleTuple stores bytes, checks ranges and prints itself, and how ParticlePacket
 * finds tuples by type. Tuple values are read back through getAclByte or toArray. findFirstAcl and
 * findNextAcl walk the tuples of one type in a packet.
 */
import edu.zendalix.particles.libParticle.ParticlePacket;
import edu.zendalix.particles.libParticle.ParticleTuple;

import junit.framework.TestCase;

public class ParticleTupleTest extends TestCase {

    static {
        System.loadLibrary("particleJava");
    }

    public void testAclArrayBoundary(){
        short[] input = {0xFFFFFF80, 0x0000007F, 0x000000FF, 0};
        ParticleTuple tuple = new ParticleTuple("SDD", input, 0);

        // The short constants are -128, 127, 255 and 0. The byte cast lets -128 match whether the
        // tuple returns it as 128 or -128.
        assertEquals(input[0], (byte)tuple.getAclByte(0));
        assertEquals(input[1], (byte)tuple.getAclByte(1));
        // No cast here: 255 must come back as 255, not -1.
        assertEquals(input[2], tuple.getAclByte(2));
        assertEquals(input[3], tuple.getAclByte(3));

        short[] out = tuple.toArray();
        assertEquals(input[0], (byte)out[0]);
        assertEquals(input[1], (byte)out[1]);
        assertEquals(input[2],        out[2]);
        assertEquals(input[3],        out[3]);
    }

    public void testAclFreak(){
        short[] input = {256, -1};

        try {
            // The array holds 256 and -1, and the constructor must throw for it.
            new ParticleTuple("SDD", input, 0);
            fail("over/under sized element could be inserted");
        }
        catch (Exception ex) { /*everything is fine*/ }
    }

    public void testAclToArray() {

        short[] a = {0x01, 0x02, 0x03, 0xFF, 0x00, 0x03};
        ParticleTuple tuple = new ParticleTuple("SDD", a, 0);
        short[] b = tuple.toArray();
        assertEquals(a.length, b.length);
        for (int i = 0; i < b.length; i++) {
            assertEquals(a[i], b[i]);
        }
    }

    public void testNotArrayInterface() {

        /* test setting bytes from input */
        short[] in = {0x01, 0x00, 0x03, 0x04, 0xBD};    // input data

        ParticleTuple tuple = new ParticleTuple("sda", in.length, 0);
        for (int i = 0; i < in.length; i++) {
            // The value comes first and the position second, in a tuple made with room for
            // in.length bytes.
            tuple.setAclByte(in[i], i);

            assertEquals(tuple.getAclByte(i), in[i]);
        }
    }

    public void testToString() {
        short[] a = {0x01, 0x00, 0x03, 0x04, 0xBD};
        // toString prints the decimal values separated by single spaces, so 0xBD shows as 189. A
        // tuple made with only a type prints "".
        assertEquals("1 0 3 4 189", new ParticleTuple("sda", a, 0).toString());
        assertEquals("", new ParticleTuple("sda").toString());
    }

    public void testFindAclArray() {

        ParticlePacket p = new ParticlePacket();
        short[] a = {0x01, 0x00, 0x02};
        p.aclAdd("sda", a, 0);
        p.aclAdd("sdb", a, 0);
        p.aclAdd("sde", a, 0);
        p.aclAdd("sdd", a, 0);
        p.aclAdd("sde", a, 0);
        p.aclAdd("sdc", a, 0);

        // TODO seems weird, find through all Tuples and always returning the last
        // found node?
        ParticleTuple tuple = p.findFirstAcl("sde");
        assertEquals("sde", tuple.getAclType());
        // Two of the six tuples are "sde", and findNextAcl moves from the first to the second.
        tuple = p.findNextAcl(tuple);
        assertEquals("sde", tuple.getAclType());

        try{
            // An empty type must throw IllegalArgumentException rather than return null.
            p.findFirstAcl("");
            fail("found a not findable tuple");
        }
        catch (IllegalArgumentException e) {/* thats fine */}
    }

    public void testFindNextAclAndPositions() {
        ParticlePacket p = new ParticlePacket();
        p.aclAdd("sde", new short[] {1}, 0);
        p.aclAdd("sda", new short[] {2}, 0);
        p.add(new ParticleTuple("sde", new short[] {3, 4}, 0), 1);

        ParticleTuple next = p.findNextAcl(p.findFirstAcl("sde"));
        // The tuple added through add(..., 1) is the second "sde" found, and its values are
        // expected to read "4 3".
        assertEquals("4 3", next.toString());
        // Past the last tuple of that type, findNextAcl returns null.
        assertNull(p.findNextAcl(next));

        try {
            // The tuple has two bytes, so position 2 lies past the end.
            next.getAclByte(2);
            fail("position outside");
        } catch (IndexOutOfBoundsException e) { /* expected */ }
        try {
            // A tuple's type may not be empty, just as findFirstAcl rejects an empty type.
            new ParticleTuple("");
            fail("empty type");
        } catch (IllegalArgumentException e) { /* expected */ }
    }
}

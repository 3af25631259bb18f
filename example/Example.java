import edu.zendalix.particles.libParticle.P_FILTER;
import edu.zendalix.particles.libParticle.ParticleFilter;
import edu.zendalix.particles.libParticle.ParticlePacket;
import edu.zendalix.particles.libParticle.ParticleSocket;
import edu.zendalix.particles.libParticle.ParticleTuple;

/**
 * Sends a packet holding one tuple, given as a type and its bytes, through a socket on this
 * machine, receives it on a second socket through a filter that matches that tuple, and prints it.
 */
public class Example {
  public static void main(String[] args) {
    if (args.length < 1) {
      System.err.println("usage: Example <type> [byte 0..255 ...]");
      System.exit(2);
    }
    System.loadLibrary("particleJava");
    try {
      // args[0] is the type, so the data holds one entry per remaining argument. Giving only a
      // type yields an empty array.
      short[] data = new short[args.length - 1];
      for (int i = 1; i < args.length; i++) {
        // A value that is not a number throws NumberFormatException, a subclass of
        // IllegalArgumentException. It reaches the catch below and exits with status 1.
        data[i - 1] = Short.parseShort(args[i]);
      }
      ParticleTuple tuple = new ParticleTuple(args[0], data, 0);
      ParticleSocket out = new ParticleSocket(1, 1, 1150);
      ParticleSocket in = new ParticleSocket(1150);
      ParticleFilter filter = new ParticleFilter("example");
      filter.add(P_FILTER.FILTER_TYPE_ACL | P_FILTER.FILTER_CONCAT_AND, tuple.toFilter());

      ParticlePacket packet = new ParticlePacket();
      packet.add(tuple, 0);
      out.send(packet);

      ParticlePacket got = in.receiveFiltered(null, filter);
      System.out.println("received from " + got.getSrcId() + " at " + got.getLocation() + ", seq " + got.getSeq());
      for (ParticleTuple t = got.firstAcl(); t != null; t = got.nextAcl(t)) {
        System.out.println("  " + t.getAclType() + ": " + t);
      }
    } catch (IllegalArgumentException e) {
      System.err.println("example: " + e.getMessage());
      System.exit(1);
    }
  }
}

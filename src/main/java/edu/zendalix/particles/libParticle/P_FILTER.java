/*
 * Exposes filter type, concatenation and mode codes as int constants whose values are read from
 * the native library through libparticleJNI when this class is first initialized, so none of them
 * is fixed in Java.
 */
package edu.zendalix.particles.libParticle;

public final class P_FILTER {

  /**
   * If the native library is not loaded yet, this first native call throws UnsatisfiedLinkError
   * and the class fails to initialize.
   */
  public final static int FILTER_TYPE_LOCATION = libparticleJNI.get_FILTER_TYPE_LOCATION();
  public final static int FILTER_TYPE_ID = libparticleJNI.get_FILTER_TYPE_ID();
  public final static int FILTER_TYPE_ACL = libparticleJNI.get_FILTER_TYPE_ACL();
  public final static int FILTER_TYPE_ACL_POSITION = libparticleJNI.get_FILTER_TYPE_ACL_POSITION();
  public final static int FILTER_TYPE_FILTER = libparticleJNI.get_FILTER_TYPE_FILTER();
  public final static int FILTER_TYPE_MASK = libparticleJNI.get_FILTER_TYPE_MASK();
  public final static int FILTER_CONCAT_AND = libparticleJNI.get_FILTER_CONCAT_AND();
  public final static int FILTER_CONCAT_OR = libparticleJNI.get_FILTER_CONCAT_OR();
  public final static int FILTER_CONCAT_MASK = libparticleJNI.get_FILTER_CONCAT_MASK();
  public final static int FILTER_MODE_WILDCARD = libparticleJNI.get_FILTER_MODE_WILDCARD();
  public final static int FILTER_MODE_NOT = libparticleJNI.get_FILTER_MODE_NOT();
}

/*
 * Wraps a native filter built from text. add appends a condition given as a type code and an
 * opaque pointer, such as one returned by a toFilter method, and apply runs the filter against a
 * native packet and returns the native int result.
 */
package edu.zendalix.particles.libParticle;

public class ParticleFilter {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ParticleFilter(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ParticleFilter obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected ParticleFilter() {
    this(0, false);
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clearing swigCMemOwn before the native free and zeroing swigCPtr make a repeat call do
   * nothing, such as finalize running after an explicit delete.
   */
  public void delete() {
    if (swigCPtr != 0 && swigCMemOwn) {
      swigCMemOwn = false;
      libparticleJNI.delete_ParticleFilter(swigCPtr);
    }
    swigCPtr = 0;
  }

  public ParticleFilter(String text) {
    this(libparticleJNI.new_ParticleFilter(text), true);
  }

  public void add(int type, SWIGTYPE_p_void value) {
    libparticleJNI.ParticleFilter_add(swigCPtr, type, SWIGTYPE_p_void.getCPtr(value));
  }

  public int apply(ParticlePacket p) {
    return libparticleJNI.ParticleFilter_apply(swigCPtr, ParticlePacket.getCPtr(p));
  }

  public void describe() {
    libparticleJNI.ParticleFilter_describe(swigCPtr);
  }

  public SWIGTYPE_p_void toFilter() {
    long cPtr = libparticleJNI.ParticleFilter_toFilter(swigCPtr);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

}

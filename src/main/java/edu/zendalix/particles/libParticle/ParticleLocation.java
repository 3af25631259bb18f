/*
 * Wraps a native location made from a short array or from text, and reads its parts back through
 * native calls: the array and string forms, the root, the node at a depth, x, y, z and the
 * deviation. Instances from the public constructors own their native memory, while instances made
 * with owner false, as ParticlePacket.getLocation makes them, never free it.
 */
package edu.zendalix.particles.libParticle;

public class ParticleLocation {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ParticleLocation(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ParticleLocation obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Gives a null address with no ownership, so delete only resets the pointer.
   */
  protected ParticleLocation() {
    this(0, false);
  }

  protected void finalize() {
    delete();
  }

  public void delete() {
    if (swigCPtr != 0 && swigCMemOwn) {
      swigCMemOwn = false;
      libparticleJNI.delete_ParticleLocation(swigCPtr);
    }
    swigCPtr = 0;
  }

  public ParticleLocation(short[] neighbours) {
    this(libparticleJNI.new_ParticleLocation__SWIG_0(neighbours), true);
  }

  public ParticleLocation(String text) {
    this(libparticleJNI.new_ParticleLocation__SWIG_1(text), true);
  }

  /**
   * The returned pointer owns nothing, and a native address of 0 comes back as null.
   */
  public SWIGTYPE_p_void toFilter() {
    long cPtr = libparticleJNI.ParticleLocation_toFilter(swigCPtr);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public short[] toArray() {
    return libparticleJNI.ParticleLocation_toArray(swigCPtr);
  }

  public String toString() {
    return libparticleJNI.ParticleLocation_toString(swigCPtr);
  }

  public short[] getRoot() {
    return libparticleJNI.ParticleLocation_getRoot(swigCPtr);
  }

  /**
   * depth goes to native code unchecked.
   */
  public String getNode(int depth) {
    return libparticleJNI.ParticleLocation_getNode(swigCPtr, depth);
  }

  public int getX() {
    return libparticleJNI.ParticleLocation_getX(swigCPtr);
  }

  public int getY() {
    return libparticleJNI.ParticleLocation_getY(swigCPtr);
  }

  public int getZ() {
    return libparticleJNI.ParticleLocation_getZ(swigCPtr);
  }

  public short getDeviation() {
    return libparticleJNI.ParticleLocation_getDeviation(swigCPtr);
  }

}

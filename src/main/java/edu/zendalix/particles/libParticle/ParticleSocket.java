/*
 * Wraps a native socket created from a device id, optionally with a key and port, which is
 * configured through the setters and then used to send and receive ParticlePacket objects. A
 * confirm socket, a filter or a source id is passed by native address, and null becomes 0.
 * Received packets come back as wrappers that do not own their native memory, so delete on them
 * frees nothing.
 */
package edu.zendalix.particles.libParticle;

public class ParticleSocket {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ParticleSocket(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ParticleSocket obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected ParticleSocket() {
    this(0, false);
  }

  protected void finalize() {
    delete();
  }

  public void delete() {
    if (swigCPtr != 0 && swigCMemOwn) {
      swigCMemOwn = false;
      libparticleJNI.delete_ParticleSocket(swigCPtr);
    }
    swigCPtr = 0;
  }

  public ParticleSocket(long deviceID) {
    this(libparticleJNI.new_ParticleSocket__SWIG_0(deviceID), true);
  }

  public ParticleSocket(long deviceID, long key, long port) {
    this(libparticleJNI.new_ParticleSocket__SWIG_1(deviceID, key, port), true);
  }

  /**
   * close only calls the native close; the native socket object stays allocated until delete or
   * finalization frees it.
   */
  public void close() {
    libparticleJNI.ParticleSocket_close(swigCPtr);
  }

  public void describe() {
    libparticleJNI.ParticleSocket_describe(swigCPtr);
  }

  public void setIpDest(String addr) {
    libparticleJNI.ParticleSocket_setIpDest(swigCPtr, addr);
  }

  public void setIpSrcAll() {
    libparticleJNI.ParticleSocket_setIpSrcAll(swigCPtr);
  }

  public void setIpSrc(String addr) {
    libparticleJNI.ParticleSocket_setIpSrc(swigCPtr, addr);
  }

  public void setId(ParticleSrcId id) {
    libparticleJNI.ParticleSocket_setId(swigCPtr, ParticleSrcId.getCPtr(id));
  }

  public void setLoc(ParticleLocation loc) {
    libparticleJNI.ParticleSocket_setLoc(swigCPtr, ParticleLocation.getCPtr(loc));
  }

  /**
   * b is an int flag passed to native code as is; setAutoAck takes the same form.
   */
  public void setBlocking(int b) {
    libparticleJNI.ParticleSocket_setBlocking(swigCPtr, b);
  }

  public void setAutoAck(int b) {
    libparticleJNI.ParticleSocket_setAutoAck(swigCPtr, b);
  }

  /**
   * retry is a short and timeout a long, both forwarded unchanged.
   */
  public void setRetry(short retry, long timeout) {
    libparticleJNI.ParticleSocket_setRetry(swigCPtr, retry, timeout);
  }

  public void setRecvOption(int option) {
    libparticleJNI.ParticleSocket_setRecvOption(swigCPtr, option);
  }

  /**
   * A native address of 0 is returned as null, so callers must check for null before using the
   * packet.
   */
  public ParticlePacket receive(ParticleSocket confirm) {
    long cPtr = libparticleJNI.ParticleSocket_receive(swigCPtr, ParticleSocket.getCPtr(confirm));
    return (cPtr == 0) ? null : new ParticlePacket(cPtr, false);
  }

  /**
   * Works like receive with the filter's address added; a null filter is passed as 0.
   */
  public ParticlePacket receiveFiltered(ParticleSocket confirm, ParticleFilter filter) {
    long cPtr = libparticleJNI.ParticleSocket_receiveFiltered(swigCPtr, ParticleSocket.getCPtr(confirm), ParticleFilter.getCPtr(filter));
    return (cPtr == 0) ? null : new ParticlePacket(cPtr, false);
  }

  /**
   * Returns the native int result directly, with no wrapper.
   */
  public int receiveRaw(String filename, long timeout) {
    return libparticleJNI.ParticleSocket_receiveRaw(swigCPtr, filename, timeout);
  }

  public void send(ParticlePacket p) {
    libparticleJNI.ParticleSocket_send(swigCPtr, ParticlePacket.getCPtr(p));
  }

  public void sendAddressed(ParticlePacket p, ParticleSrcId id) {
    libparticleJNI.ParticleSocket_sendAddressed(swigCPtr, ParticlePacket.getCPtr(p), ParticleSrcId.getCPtr(id));
  }

  /**
   * The arguments reach native code in the order of the Java parameters: this socket, confirm,
   * packet, then id.
   */
  public void sendAcked(ParticleSocket confirm, ParticlePacket p, ParticleSrcId id) {
    libparticleJNI.ParticleSocket_sendAcked(swigCPtr, ParticleSocket.getCPtr(confirm), ParticlePacket.getCPtr(p), ParticleSrcId.getCPtr(id));
  }

  public void sendRaw(short[] filename) {
    libparticleJNI.ParticleSocket_sendRaw(swigCPtr, filename);
  }

  public void setFragOption(int option) {
    libparticleJNI.ParticleSocket_setFragOption(swigCPtr, option);
  }

  public void sendFile(ParticleSocket confirm, short[] filename, ParticleSrcId id, String type) {
    libparticleJNI.ParticleSocket_sendFile(swigCPtr, ParticleSocket.getCPtr(confirm), filename, ParticleSrcId.getCPtr(id), type);
  }

}

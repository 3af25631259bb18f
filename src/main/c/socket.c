/* UDP sockets that send and receive packets, for libparticleJNI. */
#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include "particle.h"

#define ISE "java/lang/IllegalStateException"

typedef struct {
  int fd;  /* -1 once closed */
  int port;
  struct in_addr dest, src;
  SrcId id;  /* this socket's own id, all zero unless given */
  Location loc;
  int has_id, has_loc;
  int blocking, autoack, recvopt, retry, frag;
  long timeout;  /* ms */
  Packet *last;  /* what receive returned, owned until the next receive */
} Socket;

static void *throw_errno(JNIEnv *env, const char *what) {
  char msg[256];
  snprintf(msg, sizeof msg, "%s: %s", what, strerror(errno));
  return throw_ex(env, "java/lang/RuntimeException", msg);
}

static long now_ms(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

/* Opens a UDP socket bound to the socket's port at its source address, shared with every other
   socket on that port, and able to send to broadcast addresses. */
static int open_fd(JNIEnv *env, Socket *s) {
  struct sockaddr_in a;
  int one = 1, fd = socket(AF_INET, SOCK_DGRAM, 0);
  memset(&a, 0, sizeof a);
  a.sin_family = AF_INET;
  a.sin_port = htons(s->port);
  a.sin_addr = s->src;
  if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one)
      || setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &one, sizeof one) || bind(fd, (struct sockaddr *)&a, sizeof a)) {
    throw_errno(env, "open socket");
    if (fd >= 0) close(fd);
    return -1;
  }
  if (s->fd >= 0) close(s->fd);
  s->fd = fd;
  return 0;
}

static Socket *socket_new(JNIEnv *env, jlong port) {
  Socket *s;
  if (port < 1 || port > 65535) return throw_ex(env, IAE, "port is 1..65535");
  s = calloc(1, sizeof *s);
  s->fd = -1;
  s->port = (int)port;
  s->dest.s_addr = htonl(0x7FFFFFFF);  /* 127.255.255.255 */
  s->src.s_addr = htonl(INADDR_ANY);
  s->blocking = 1;
  s->retry = 3;
  s->timeout = 50;
  s->frag = 255;
  s->last = packet_new();
  if (open_fd(env, s) == 0) return s;
  free(s->last);
  free(s);
  return NULL;
}

static Socket *open_sock(JNIEnv *env, jlong p) {
  Socket *s = need(env, p);
  if (s && s->fd < 0) return throw_ex(env, ISE, "socket closed");
  return s;
}

JNIEXPORT jlong JNICALL J(new_1ParticleSocket_1_1SWIG_10)(JNIEnv *env, jclass c, jlong port) {
  return JPTR(socket_new(env, port));
}

/* The own id: deviceID, then key, each as 4 bytes big-endian. */
JNIEXPORT jlong JNICALL J(new_1ParticleSocket_1_1SWIG_11)(JNIEnv *env, jclass c, jlong device, jlong key, jlong port) {
  Socket *s = socket_new(env, port);
  int i;
  for (i = 0; s && i < 4; i++) {
    s->id.b[i] = (unsigned char)(device >> (24 - 8 * i));
    s->id.b[4 + i] = (unsigned char)(key >> (24 - 8 * i));
  }
  if (s) s->has_id = 1;
  return JPTR(s);
}

JNIEXPORT void JNICALL J(delete_1ParticleSocket)(JNIEnv *env, jclass c, jlong p) {
  Socket *s = PTR(p);
  if (!s) return;
  if (s->fd >= 0) close(s->fd);
  packet_clear(s->last);
  free(s->last);
  free(s);
}

JNIEXPORT void JNICALL J(ParticleSocket_1close)(JNIEnv *env, jclass c, jlong p) {
  Socket *s = need(env, p);
  if (s && s->fd >= 0) close(s->fd);
  if (s) s->fd = -1;
}

JNIEXPORT void JNICALL J(ParticleSocket_1describe)(JNIEnv *env, jclass c, jlong p) {
  Socket *s = need(env, p);
  char dest[INET_ADDRSTRLEN], src[INET_ADDRSTRLEN], *id, *loc;
  if (!s) return;
  id = s->has_id ? dotted(s->id.b, ID_LEN, '.') : strdup("the packet's own");
  loc = s->has_loc ? dotted(s->loc.b, LOC_LEN, '.') : strdup("the packet's own");
  printf("socket port %d %s, from %s to %s\n  id %s\n  location %s\n"
         "  blocking %d auto-ack %d receive option %d retry %d timeout %ld ms fragment %d\n",
         s->port, s->fd < 0 ? "closed" : "open", inet_ntop(AF_INET, &s->src, src, sizeof src),
         inet_ntop(AF_INET, &s->dest, dest, sizeof dest), id, loc, s->blocking, s->autoack,
         s->recvopt, s->retry, s->timeout, s->frag);
  fflush(stdout);
  free(id);
  free(loc);
}

static int get_addr(JNIEnv *env, jstring addr, struct in_addr *out) {
  const char *a;
  int ok;
  if (!addr) return throw_ex(env, NPE, "null address"), 0;
  a = (*env)->GetStringUTFChars(env, addr, NULL);
  ok = inet_pton(AF_INET, a, out) == 1;
  (*env)->ReleaseStringUTFChars(env, addr, a);
  if (!ok) throw_ex(env, IAE, "not an IPv4 address");
  return ok;
}

JNIEXPORT void JNICALL J(ParticleSocket_1setIpDest)(JNIEnv *env, jclass c, jlong p, jstring addr) {
  Socket *s = need(env, p);
  if (s) get_addr(env, addr, &s->dest);
}

JNIEXPORT void JNICALL J(ParticleSocket_1setIpSrcAll)(JNIEnv *env, jclass c, jlong p) {
  Socket *s = open_sock(env, p);
  if (!s) return;
  s->src.s_addr = htonl(INADDR_ANY);
  open_fd(env, s);
}

JNIEXPORT void JNICALL J(ParticleSocket_1setIpSrc)(JNIEnv *env, jclass c, jlong p, jstring addr) {
  Socket *s = open_sock(env, p);
  struct in_addr a;
  if (!s || !get_addr(env, addr, &a)) return;
  s->src = a;
  open_fd(env, s);
}

JNIEXPORT void JNICALL J(ParticleSocket_1setId)(JNIEnv *env, jclass c, jlong p, jlong id) {
  Socket *s = need(env, p);
  SrcId *i = s ? need(env, id) : NULL;
  if (!i) return;
  s->id = *i;
  s->has_id = 1;
}

JNIEXPORT void JNICALL J(ParticleSocket_1setLoc)(JNIEnv *env, jclass c, jlong p, jlong loc) {
  Socket *s = need(env, p);
  Location *l = s ? need(env, loc) : NULL;
  if (!l) return;
  s->loc = *l;
  s->has_loc = 1;
}

JNIEXPORT void JNICALL J(ParticleSocket_1setBlocking)(JNIEnv *env, jclass c, jlong p, jint b) {
  Socket *s = need(env, p);
  if (s) s->blocking = b;
}

JNIEXPORT void JNICALL J(ParticleSocket_1setAutoAck)(JNIEnv *env, jclass c, jlong p, jint b) {
  Socket *s = need(env, p);
  if (s) s->autoack = b;
}

JNIEXPORT void JNICALL J(ParticleSocket_1setRetry)(JNIEnv *env, jclass c, jlong p, jshort retry, jlong timeout) {
  Socket *s = need(env, p);
  if (s && (retry < 0 || timeout < 0)) throw_ex(env, IAE, "retry and timeout are not negative");
  else if (s) {
    s->retry = retry;
    s->timeout = (long)timeout;
  }
}

JNIEXPORT void JNICALL J(ParticleSocket_1setRecvOption)(JNIEnv *env, jclass c, jlong p, jint option) {
  Socket *s = need(env, p);
  if (s) s->recvopt = option;
}

JNIEXPORT void JNICALL J(ParticleSocket_1setFragOption)(JNIEnv *env, jclass c, jlong p, jint n) {
  Socket *s = need(env, p);
  if (s && (n < 1 || n > 255)) throw_ex(env, IAE, "fragment size is 1..255");
  else if (s) s->frag = n;
}

static int send_bytes(JNIEnv *env, Socket *s, const unsigned char *b, int n) {
  struct sockaddr_in a;
  memset(&a, 0, sizeof a);
  a.sin_family = AF_INET;
  a.sin_port = htons(s->port);
  a.sin_addr = s->dest;
  if (sendto(s->fd, b, n, 0, (struct sockaddr *)&a, sizeof a) == n) return 0;
  throw_errno(env, "send");
  return -1;
}

static int transmit(JNIEnv *env, Socket *s, const Packet *q) {
  unsigned char *buf = malloc(MAX_DGRAM);
  int n = packet_write(q, buf), r = -1;
  if (n < 0) throw_ex(env, IAE, "packet too large for a datagram");
  else r = send_bytes(env, s, buf, n);
  free(buf);
  return r;
}

/* Sends p stamped with the socket's id and location, addressed to dst (NULL: no one). */
static int send_stamped(JNIEnv *env, Socket *s, const Packet *p, const SrcId *dst, int flags) {
  Packet q = *p;  /* shares p's tuples, not freed */
  if (s->has_id) q.id = s->id;
  if (s->has_loc) q.loc = s->loc;
  memset(&q.dst, 0, ID_LEN);
  if (dst) q.dst = *dst;
  q.flags = flags;
  return transmit(env, s, &q);
}

/* Waits until deadline (ms, -1: none) for a datagram; its length, or -1 when none came or on an
   error, which is thrown. */
static int recv_datagram(JNIEnv *env, Socket *s, unsigned char *buf, long deadline) {
  for (;;) {
    struct pollfd pfd = {s->fd, POLLIN, 0};
    long left = deadline < 0 ? -1 : deadline - now_ms();
    int r = poll(&pfd, 1, deadline < 0 ? -1 : left < 0 ? 0 : (int)left), n;
    if (r == 0) return -1;
    if (r > 0 && (n = recv(s->fd, buf, MAX_DGRAM, 0)) >= 0) return n;
    if (errno != EINTR && errno != EAGAIN) return throw_errno(env, "receive"), -1;
  }
}

static int addressed_to(const Packet *p, const Socket *s) {
  return memcmp(&p->dst, &s->id, ID_LEN) == 0;
}

/* The next packet that parses and that the receive option lets through, answered when it asks
   for an ack; NULL when none comes by deadline. */
static Packet *receive_one(JNIEnv *env, Socket *s, Socket *confirm, long deadline) {
  unsigned char *buf = malloc(MAX_DGRAM);
  Packet *p = NULL;
  int n;
  while (!p && (n = recv_datagram(env, s, buf, deadline)) >= 0) {
    if (packet_read(s->last, buf, n) || (s->recvopt && !is_zero(&s->last->dst) && !addressed_to(s->last, s))) continue;
    p = s->last;
    if (s->autoack && (p->flags & PKT_ACK_REQ) && !is_zero(&p->dst) && addressed_to(p, s)) {
      Packet a;
      memset(&a, 0, sizeof a);
      a.id = s->id;
      a.loc = s->has_loc ? s->loc : p->loc;
      a.dst = p->id;
      a.ack = p->seq;
      a.flags = PKT_IS_ACK;
      if (transmit(env, confirm, &a)) {
        p = NULL;
        break;
      }
    }
  }
  free(buf);
  return p;
}

static Packet *receive_filtered(JNIEnv *env, jlong p, jlong confirm, const Filter *f) {
  Socket *s = open_sock(env, p), *c = s && confirm ? open_sock(env, confirm) : s;
  Packet *r = NULL;
  if (!c) return NULL;
  do r = receive_one(env, s, c, s->blocking ? -1 : now_ms());
  while (r && f && !filter_apply(f, r));
  return r;
}

JNIEXPORT jlong JNICALL J(ParticleSocket_1receive)(JNIEnv *env, jclass c, jlong p, jlong confirm) {
  return JPTR(receive_filtered(env, p, confirm, NULL));
}

JNIEXPORT jlong JNICALL J(ParticleSocket_1receiveFiltered)(JNIEnv *env, jclass c, jlong p, jlong confirm, jlong f) {
  return JPTR(receive_filtered(env, p, confirm, PTR(f)));
}

JNIEXPORT jint JNICALL J(ParticleSocket_1receiveRaw)(JNIEnv *env, jclass c, jlong p, jstring filename, jlong timeout) {
  Socket *s = open_sock(env, p);
  const char *name;
  unsigned char *buf;
  FILE *f;
  int n;
  if (!s) return 0;
  if (!filename) return throw_ex(env, NPE, "null file name"), 0;
  name = (*env)->GetStringUTFChars(env, filename, NULL);
  f = fopen(name, "wb");
  (*env)->ReleaseStringUTFChars(env, filename, name);
  if (!f) return throw_errno(env, "open file"), 0;
  buf = malloc(MAX_DGRAM);
  n = recv_datagram(env, s, buf, now_ms() + (long)timeout);
  if (n > 0 && fwrite(buf, 1, n, f) != (size_t)n) throw_errno(env, "write file");
  if (fclose(f)) throw_errno(env, "write file");
  free(buf);
  return n < 0 ? 0 : n;
}

JNIEXPORT void JNICALL J(ParticleSocket_1send)(JNIEnv *env, jclass c, jlong p, jlong pkt) {
  Socket *s = open_sock(env, p);
  Packet *k = s ? need(env, pkt) : NULL;
  if (k) send_stamped(env, s, k, NULL, 0);
}

JNIEXPORT void JNICALL J(ParticleSocket_1sendAddressed)(JNIEnv *env, jclass c, jlong p, jlong pkt, jlong id) {
  Socket *s = open_sock(env, p);
  Packet *k = s ? need(env, pkt) : NULL;
  SrcId *dst = k ? need(env, id) : NULL;
  if (dst) send_stamped(env, s, k, dst, 0);
}

/* Whether the ack of seq from id reaches c by deadline; other packets are dropped. */
static int wait_ack(JNIEnv *env, Socket *c, unsigned seq, const SrcId *id, long deadline) {
  unsigned char *buf = malloc(MAX_DGRAM);
  Packet q;
  int n, acked = 0;
  memset(&q, 0, sizeof q);
  while (!acked && (n = recv_datagram(env, c, buf, deadline)) >= 0)
    acked = !packet_read(&q, buf, n) && (q.flags & PKT_IS_ACK) && q.ack == seq && !memcmp(&q.id, id, ID_LEN);
  packet_clear(&q);
  free(buf);
  return acked;
}

/* Sends k addressed to id asking for an ack, and resends it up to retry times until the ack comes. */
static void send_acked(JNIEnv *env, Socket *s, Socket *c, const Packet *k, const SrcId *id) {
  int i;
  for (i = 0; i <= s->retry; i++)
    if (send_stamped(env, s, k, id, PKT_ACK_REQ) || wait_ack(env, c, k->seq, id, now_ms() + s->timeout)
        || (*env)->ExceptionCheck(env)) return;
}

JNIEXPORT void JNICALL J(ParticleSocket_1sendAcked)(JNIEnv *env, jclass cls, jlong p, jlong confirm, jlong pkt, jlong id) {
  Socket *s = open_sock(env, p), *c = s && confirm ? open_sock(env, confirm) : s;
  Packet *k = c ? need(env, pkt) : NULL;
  SrcId *dst = k ? need(env, id) : NULL;
  if (dst) send_acked(env, s, c, k, dst);
}

JNIEXPORT void JNICALL J(ParticleSocket_1sendRaw)(JNIEnv *env, jclass c, jlong p, jshortArray data) {
  Socket *s = open_sock(env, p);
  int n;
  unsigned char *b = s ? get_bytes(env, data, 0, &n) : NULL;
  if (b) send_bytes(env, s, b, n);
  free(b);
}

/* One packet per fragment of frag bytes, with one tuple of the type, seq counting from 0. */
JNIEXPORT void JNICALL J(ParticleSocket_1sendFile)(JNIEnv *env, jclass cls, jlong p, jlong confirm, jshortArray data, jlong id, jstring type) {
  Socket *s = open_sock(env, p), *c = s && confirm ? open_sock(env, confirm) : s;
  SrcId *dst = c ? need(env, id) : NULL;
  char *t = dst ? type_dup(env, type) : NULL;
  int n, off;
  unsigned char *b = t ? get_bytes(env, data, 0, &n) : NULL;
  Packet f;
  memset(&f, 0, sizeof f);
  for (off = 0; b && off < n && !(*env)->ExceptionCheck(env); off += s->frag) {
    packet_clear(&f);
    f.seq = off / s->frag;
    packet_append(&f, tuple_new(strdup(t), b + off, n - off < s->frag ? n - off : s->frag));
    send_acked(env, s, c, &f, dst);
  }
  packet_clear(&f);
  free(b);
  free(t);
}

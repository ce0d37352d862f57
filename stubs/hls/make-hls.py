#!/usr/bin/env python3
# Writes the local HLS origin's data files (stubs/hls): tiny MPEG-TS segments (3 packets of 188 bytes each),
# the playlists, and one AES-128 key with the segments really encrypted by it (openssl).
# Run from anywhere: python3 stubs/hls/make-hls.py   (the files it writes are checked in; this only remakes them)
import os, subprocess, zlib

ROOT = os.path.dirname(os.path.abspath(__file__))
KEY = bytes(range(0x10, 0x20))                     # the AES-128 key served as key.bin
LIVE_IV = bytes.fromhex("a0a1a2a3a4a5a6a7a8a9aaabacadaeaf")

def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) if crc & 0x80000000 else crc << 1
            crc &= 0xFFFFFFFF
    return crc.to_bytes(4, "big")

def packet(pid, payload, pusi=True):
    head = bytes([0x47, (0x40 if pusi else 0) | (pid >> 8), pid & 0xFF, 0x10])
    return (head + payload + b"\xff" * 184)[:188]

def section(table_id, body):
    sec = bytes([table_id, 0xB0 | ((len(body) + 4) >> 8), (len(body) + 4) & 0xFF]) + body
    return b"\x00" + sec + crc32_mpeg(sec)

def segment(label):
    pat = packet(0, section(0x00, bytes([0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00])))
    pmt = packet(0x1000, section(0x02, bytes([0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0, 0x1B, 0xE1, 0x00, 0xF0, 0])))
    pes = packet(0x100, b"\x00\x00\x01\xe0\x00\x00\x80\x00\x00" + label.encode())
    return pat + pmt + pes

def write(rel, data):
    path = os.path.join(ROOT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data if isinstance(data, bytes) else data.encode())

def aes(data, iv):
    return subprocess.run(["openssl", "enc", "-aes-128-cbc", "-K", KEY.hex(), "-iv", iv.hex()],
                          input=data, stdout=subprocess.PIPE, check=True).stdout

def seq_iv(n):
    return n.to_bytes(16, "big")

INF = {400000: 'RESOLUTION=320x180,CODECS="avc1.42001e,mp4a.40.2"',
       800000: 'RESOLUTION=640x360,CODECS="avc1.4d001e,mp4a.40.2"',
       1200000: 'RESOLUTION=1280x720,CODECS="avc1.4d001f,mp4a.40.2"'}

def master(entries):
    return "#EXTM3U\n" + "".join("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=%d,%s\n%s\n" % (bw, INF[bw], uri)
                                 for bw, uri in entries)

def media(head, items, end=True):
    text = "#EXTM3U\n#EXT-X-VERSION:4\n" + head
    for inf, uri in items:
        text += inf + uri + "\n"
    return text + ("#EXT-X-ENDLIST\n" if end else "")

write("key.bin", KEY)

# VOD: 4 segments of 2 s per variant. low is plain, mid is AES-128 (IV = media sequence), high is byte ranges
# into one file that starts with a null packet (so the first range has an explicit offset).
write("vod/master.m3u8", master([(800000, "mid/index.m3u8"), (400000, "low/index.m3u8"), (1200000, "high/index.m3u8")]))
head = "#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n"
write("vod/low/index.m3u8", media(head, [("#EXTINF:2.0,\n", "s%d.ts" % i) for i in range(4)]))
for i in range(4):
    write("vod/low/s%d.ts" % i, segment("vod low s%d" % i))
write("vod/mid/index.m3u8", media(head + '#EXT-X-KEY:METHOD=AES-128,URI="../../key.bin"\n',
                                  [("#EXTINF:2.0,\n", "s%d.ts" % i) for i in range(4)]))
for i in range(4):
    write("vod/mid/s%d.ts" % i, aes(segment("vod mid s%d" % i), seq_iv(i)))
null_packet = bytes([0x47, 0x1F, 0xFF, 0x10]) + b"\xff" * 184
write("vod/high/all.ts", null_packet + b"".join(segment("vod high s%d" % i) for i in range(4)))
write("vod/high/index.m3u8", media(head, [("#EXTINF:2.0,\n#EXT-X-BYTERANGE:564%s\n" % ("@188" if i == 0 else ""), "all.ts")
                                          for i in range(4)]))

# Live: each pool.m3u8 lists the segment files that the origin repeats in a sliding window (live.m3u8).
# main and backup are one variant (same BANDWIDTH), AES-128 with an explicit IV; main lacks s3.ts (a 404).
write("live/master.m3u8", master([(400000, "low/live.m3u8"), (800000, "main/live.m3u8"), (800000, "backup/live.m3u8")]))
head = "#EXT-X-TARGETDURATION:1\n"
write("live/low/pool.m3u8", media(head, [("#EXTINF:1.0,\n", "s%d.ts" % i) for i in range(6)], False))
for i in range(6):
    write("live/low/s%d.ts" % i, segment("live low s%d" % i))
for name in ("main", "backup"):
    write("live/%s/pool.m3u8" % name, media(head + '#EXT-X-KEY:METHOD=AES-128,URI="../../key.bin",IV=0x%s\n'
                                           % LIVE_IV.hex(), [("#EXTINF:1.0,\n", "s%d.ts" % i) for i in range(6)], False))
    for i in range(6):
        if not (name == "main" and i == 3):
            write("live/%s/s%d.ts" % (name, i), aes(segment("live %s s%d" % (name, i)), LIVE_IV))

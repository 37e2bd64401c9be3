#!/usr/bin/env python3
"""Stand-in for the host's packet-divert helper, which can't be had here.

The real helper diverts a client's IPv4 traffic to the program: it writes raw IPv4 packets to
the program's standard input and sends on the packets that the program writes to its standard
output. This stand-in does the same through a Linux TUN device (as root):

    python3 stubs/divert.py ADDRESS/PREFIX COMMAND [ARG...]

It creates a TUN device (IFF_TUN | IFF_NO_PI), gives it ADDRESS/PREFIX and brings it up, so that
traffic to the other addresses of that prefix reaches COMMAND; it exits with COMMAND's status.
"""
import fcntl
import os
import struct
import subprocess
import sys
import threading

TUNSETIFF = 0x400454ca
IFF_TUN = 0x0001
IFF_NO_PI = 0x1000


def open_tun():
    fd = os.open('/dev/net/tun', os.O_RDWR)
    ifr = fcntl.ioctl(fd, TUNSETIFF, struct.pack('16sH', b'b2g%d', IFF_TUN | IFF_NO_PI))
    return fd, ifr[:16].rstrip(b'\0').decode()


def device_to_command(fd, stdin):
    # Each read from a TUN device is one whole packet.
    try:
        while True:
            packet = os.read(fd, 65535)
            if len(packet) >= 20 and packet[0] >> 4 == 4:
                stdin.write(packet)
                stdin.flush()
    except (OSError, ValueError):
        pass


def command_to_device(fd, stdout):
    # The command's output is a stream: split it into packets by the IPv4 total length.
    pending = b''
    while True:
        chunk = stdout.read1(65536)
        if not chunk:
            return
        pending += chunk
        while len(pending) >= 4:
            length = struct.unpack('!H', pending[2:4])[0]
            if length < 20:
                sys.stderr.write('divert.py: bad IPv4 total length %d, output dropped\n' % length)
                pending = b''
                break
            if len(pending) < length:
                break
            os.write(fd, pending[:length])
            pending = pending[length:]


def main():
    if len(sys.argv) < 3:
        sys.stderr.write('usage: divert.py ADDRESS/PREFIX COMMAND [ARG...]\n')
        return 2
    fd, name = open_tun()
    subprocess.run(['ip', 'addr', 'add', sys.argv[1], 'dev', name], check=True)
    subprocess.run(['ip', 'link', 'set', name, 'up'], check=True)
    command = subprocess.Popen(sys.argv[2:], stdin=subprocess.PIPE, stdout=subprocess.PIPE)
    threading.Thread(target=device_to_command, args=(fd, command.stdin), daemon=True).start()
    threading.Thread(target=command_to_device, args=(fd, command.stdout), daemon=True).start()
    try:
        return command.wait()
    except KeyboardInterrupt:
        command.terminate()
        return command.wait()


if __name__ == '__main__':
    sys.exit(main())

package ru.galrera.stubs;

/**
 * STAND-IN for the tunnel core: the engine a release build links to move packets between
 * the TUN descriptor and the VLESS node is not rebuilt here. This plain stand-in takes the
 * descriptor and the key, holds them while running and moves no packets.
 */
public final class TunnelCore {
    private int tunFd = -1;
    private String link = "";

    public void start(int tunFd, String link) {
        this.tunFd = tunFd;
        this.link = link;
    }

    public void stop() {
        tunFd = -1;
        link = "";
    }
}

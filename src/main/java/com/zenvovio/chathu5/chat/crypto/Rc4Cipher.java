/*
 * Encrypts or decrypts byte arrays with an RC4-style keystream. The constructor scrambles a
 * 256-entry permutation from the key, and every processed byte advances that shared state, so both
 * sides must feed the same bytes in the same order.
 */
package com.zenvovio.chathu5.chat.crypto;

/**
 * Simple RC4 stream cipher.
 */
public final class Rc4Cipher
{
    private byte[] state = new byte[256];
    private int i;
    private int j;

    /**
     * An empty key throws ArithmeticException at k % key.length.
     */
    public Rc4Cipher(byte[] key)
    {
        for (int k = 0; k < 256; k++)
        {
            state[k] = (byte) k;
        }
        i = 0;
        j = 0;
        for (int k = 0; k < 256; k++)
        {
            i = wrapIndex(key[k % key.length] + state[k] + i);
            byte swap = state[k];
            state[k] = state[i];
            state[i] = swap;
        }
        i = 0;
        j = 0;
    }

    private byte nextByte(byte input)
    {
        i = wrapIndex(i + 1);
        j = wrapIndex(j + state[i]);
        byte swap = state[i];
        state[i] = state[j];
        state[j] = swap;
        return (byte) (state[wrapIndex(state[i] + state[j])] ^ input);
    }

    public byte[] process(byte[] payload)
    {
        return process(payload, 0, payload.length);
    }

    public byte[] process(byte[] payload, int offset, int length)
    {
        byte[] out = new byte[length];
        for (int k = 0; k < length; k++)
        {
            out[k] = nextByte(payload[offset + k]);
        }
        return out;
    }

    /**
     * Maps signed sums into 0..255, so Java's signed bytes index the table correctly; for example,
     * -3 becomes (25597 % 256) = 253.
     */
    private static int wrapIndex(int value)
    {
        return (value + 256 * 100) % 256;
    }
}

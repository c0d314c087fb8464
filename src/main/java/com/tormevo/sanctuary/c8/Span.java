package com.tormevo.sanctuary.c8;

/**
 * The span helper a license manager hands out (getSpanHelper). No caller asks anything of it yet,
 * so it holds nothing.
 */
public class Span {
}

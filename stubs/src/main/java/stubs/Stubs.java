package stubs; public class Stubs { public static void main(String[] a) {} }

/*
 * Declares a class whose only method, main, does nothing.
 */
package cn.vallatro.robin.wxapi;

public class Snippet {
    public static void main(String[] args) {
    }
}

package com.jalnorio.jpushdemo.exception;

/**
 * 退出播放时播放界面已不存在。
 */
public class ExitPlayNullException extends Exception {
}

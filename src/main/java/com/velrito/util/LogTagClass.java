package com.velrito.util;

/**
 * Класс для хранения данных обозначения строки, ссылке на которую мы ищем в LOG
 *
 */
public class LogTagClass {
	/** Iteg строки для поиска логов данного приложения */
	public static final String LOGTAG = "DROIDFLEETRIWLOGTAG";
}

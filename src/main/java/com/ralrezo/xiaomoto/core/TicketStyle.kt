package com.ralrezo.xiaomoto.core

/** 违法信息的显示样式：列表或详情。 */
enum class TicketStyle { LIST, DETAIL }

package ru.bralaren.desktop

// Состояние соединения выбранного сервера.
enum class ConnState { IDLE, CHECKING, OK, FAIL }

package pro.zenridor.bag.design

/** Раскладка приложения: телефон или окно на компьютере. */
enum class BagLayout { Phone, Desktop }

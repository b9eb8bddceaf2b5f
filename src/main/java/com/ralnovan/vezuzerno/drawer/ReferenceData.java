/*
 * Supplies fixed lookup data: Russian month names, small Integer id constants, a five-entry factor
 * array, two shared date formats built once in the static initializer, and three methods that each
 * return a new list of Option entries built from an id and a Russian label. Every list opens with
 * a prompt entry at id 0, and after it the ids are not contiguous, so an entry's list position and
 * its id can differ.
 */
package com.ralnovan.vezuzerno.drawer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ReferenceData {

    /**
     * Index 0 holds January and index 11 holds December, so a 1-based month number m maps to index
     * m - 1; for example, 3 maps to index 2, March.
     */
    public static final String[] monthNames = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
            "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};

    /**
     * These are boxed Integer ids passed to Option. The lists below mix them with int literals
     * such as 5, which autobox to Integer as well.
     */
    public static final Integer ZERO = 0;
    public static final Integer ONE = 1;
    public static final Integer TWO = 2;
    public static final Integer THREE = 3;
    public static final Integer FOUR = 4;

    /**
     * Holds five entries that are each 1000. The final modifier fixes only the array reference, so
     * its elements can still be reassigned.
     */
    public static final long[] millisFactors = {1000, 1000, 1000, 1000, 1000};

    /**
     * These fields are not final, so any code can replace them. They stay null until the static
     * block below runs on class initialization.
     */
    public static DateFormat dateFormat;
    public static DateFormat dateTimeFormat;

    static {
        // The first pattern gives a two-digit day, a two-digit month and a four-digit year,
        // separated by dots. The second puts a 24-hour time before that date, with " / " between
        // them.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        dateTimeFormat = new SimpleDateFormat("HH:mm / dd.MM.yyyy");
    }

    /**
     * Each call builds and returns a new list, so a caller that changes its copy does not affect
     * later calls.
     */
    public static ArrayList<Option> getMachineTypes() {
        ArrayList<Option> types = new ArrayList<Option>();
        // The prompt at id 0 stands for no choice yet rather than a real machine type.
        types.add(new Option(ZERO, "Тип машин..."));
        types.add(new Option(ONE, "Самосвал"));
        types.add(new Option(TWO, "Сцепка"));
        // Id 3 is skipped here, so the ids run 0, 1, 2, 4, 5. Position 3 in the list therefore
        // holds id 4, and position 4 holds id 5.
        types.add(new Option(FOUR, "Полуприцеп"));
        types.add(new Option(5, "Иное"));
        return types;
    }

    /**
     * The first entry, id 0, is a prompt shown before a choice is made, not a real payment type.
     * Each type has its own id; cashless without VAT takes 4, so the ids do not follow the order.
     */
    public static ArrayList<Option> getPaymentTypes() {
        ArrayList<Option> types = new ArrayList<Option>();
        types.add(new Option(ZERO, "Тип оплаты..."));
        types.add(new Option(ONE, "Наличные"));
        types.add(new Option(TWO, "Безналичный с НДС"));
        types.add(new Option(FOUR, "Безналичный без НДС"));
        // Because this entry comes last, position 3 holds id 4 and position 4 holds id 3. Finding
        // an entry by its index instead of its id would return the other cashless type or the
        // any-payment entry.
        types.add(new Option(THREE, "Любая"));
        return types;
    }

    /**
     * Builds a new list on every call. The prompt comes first, and the real regions follow in
     * alphabetical order of their labels, with ids rising in the same order.
     */
    public static ArrayList<Option> getRegions() {
        ArrayList<Option> regions = new ArrayList<Option>();
        regions.add(new Option(ZERO, "Регион..."));
        // Real ids start at 2, so no entry has id 1, and the prompt is the only entry below 2.
        regions.add(new Option(TWO, "Алтайский край"));
        regions.add(new Option(THREE, "Амурская область"));
        regions.add(new Option(FOUR, "Архангельская область"));
        regions.add(new Option(5, "Астраханская область"));
        regions.add(new Option(6, "Белгородская область"));
        regions.add(new Option(7, "Брянская область"));
        regions.add(new Option(8, "Владимирская область"));
        regions.add(new Option(9, "Волгоградская область"));
        regions.add(new Option(10, "Вологодская область"));
        regions.add(new Option(11, "Воронежская область"));
        regions.add(new Option(12, "г. Москва"));
        regions.add(new Option(13, "г. Санкт-Петербург"));
        regions.add(new Option(14, "Еврейская автономная область"));
        regions.add(new Option(15, "Забайкальский край"));
        regions.add(new Option(16, "Ивановская область"));
        regions.add(new Option(17, "Иркутская область"));
        regions.add(new Option(18, "Кабардино-Балкарская Республика"));
        regions.add(new Option(19, "Калининградская область"));
        regions.add(new Option(20, "Калужская область"));
        regions.add(new Option(21, "Камчатский край"));
        regions.add(new Option(22, "Кемеровская область"));
        regions.add(new Option(23, "Кировская область"));
        regions.add(new Option(24, "Костромская область"));
        regions.add(new Option(25, "Краснодарский край"));
        regions.add(new Option(26, "Красноярский край"));
        regions.add(new Option(27, "Курганская область"));
        regions.add(new Option(28, "Курская область"));
        regions.add(new Option(29, "Ленинградская область"));
        regions.add(new Option(30, "Липецкая область"));
        regions.add(new Option(31, "Магаданская область"));
        regions.add(new Option(32, "Московская область"));
        regions.add(new Option(33, "Мурманская область"));
        regions.add(new Option(34, "Ненецкий автономный округ"));
        regions.add(new Option(35, "Нижегородская область"));
        regions.add(new Option(36, "Новгородская область"));
        regions.add(new Option(37, "Новосибирская область"));
        regions.add(new Option(38, "Омская область"));
        regions.add(new Option(39, "Оренбургская область"));
        regions.add(new Option(40, "Орловская область"));
        regions.add(new Option(41, "Пензенская область"));
        regions.add(new Option(42, "Пермский край"));
        regions.add(new Option(43, "Приморский край"));
        regions.add(new Option(44, "Псковская область"));
        regions.add(new Option(45, "Республика Адыгея"));
        regions.add(new Option(46, "Республика Алтай"));
        regions.add(new Option(47, "Республика Башкортостан"));
        regions.add(new Option(48, "Республика Бурятия"));
        regions.add(new Option(49, "Республика Дагестан"));
        regions.add(new Option(50, "Республика Ингушетия"));
        regions.add(new Option(51, "Республика Калмыкия"));
        regions.add(new Option(52, "Республика Карачаево-Черкесия"));
        regions.add(new Option(53, "Республика Карелия"));
        regions.add(new Option(54, "Республика Коми"));
        regions.add(new Option(55, "Республика Марий Эл"));
        regions.add(new Option(56, "Республика Мордовия"));
        regions.add(new Option(57, "Республика Саха (Якутия)"));
        regions.add(new Option(58, "Республика Северная Осетия-Алания"));
        regions.add(new Option(59, "Республика Татарстан"));
        regions.add(new Option(60, "Республика Тыва"));
        regions.add(new Option(61, "Республика Хакасия"));
        regions.add(new Option(62, "Ростовская область"));
        regions.add(new Option(63, "Рязанская область"));
        regions.add(new Option(64, "Самарская область"));
        regions.add(new Option(65, "Саратовская область"));
        regions.add(new Option(66, "Сахалинская область"));
        regions.add(new Option(67, "Свердловская область"));
        regions.add(new Option(68, "Смоленская область"));
        regions.add(new Option(69, "Ставропольский край"));
        regions.add(new Option(70, "Тамбовская область"));
        regions.add(new Option(71, "Тверская область"));
        regions.add(new Option(72, "Томская область"));
        regions.add(new Option(73, "Тульская область"));
        regions.add(new Option(74, "Тюменская область"));
        regions.add(new Option(75, "Удмуртская Республика"));
        regions.add(new Option(76, "Ульяновская область"));
        regions.add(new Option(77, "Хабаровский край"));
        regions.add(new Option(78, "Ханты-Мансийский автономный округ - Югра"));
        regions.add(new Option(79, "Челябинская область"));
        regions.add(new Option(80, "Чеченская Республика"));
        regions.add(new Option(81, "Чувашская Республика"));
        regions.add(new Option(82, "Чукотский автономный округ"));
        regions.add(new Option(83, "Ямало-Ненецкий автономный округ"));
        regions.add(new Option(84, "Ярославская область"));
        // Id 85 is skipped, so this last entry has id 86 rather than the next number after 84.
        // That leaves 84 entries in total: the prompt at id 0 plus 83 regions.
        regions.add(new Option(86, "Республика Крым"));
        return regions;
    }
}

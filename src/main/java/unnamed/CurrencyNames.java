/*
 * Holds the currency codes and names as one flat array of alternating code and name, which readers
 * walk in pairs at indexes 2i and 2i+1.
 */
package unnamed;

public final class CurrencyNames {

  /**
   * Left non-final so mergeCustomCurrencies can swap in a longer array with '+' codes. That array
   * must keep the code, name pairing.
   */
  public static String[] currencyTable = {
    "AUD", "Australian Dollar",
    "BGN", "Bulgarian Lev",
    "CAD", "Canadian Dollar",
    "CHF", "Swiss Franc",
    "CNY", "Chinese Yuan",
    "CYP", "Cyprus Pound",
    "CZK", "Czech Koruna",
    "DKK", "Danish Krone",
    "EEK", "Estonian Kroon",
    "EUR", "Euro",
    "GBP", "Pound Sterling",
    "HUF", "Hungarian Forint",
    "HRK", "Croatian Kuna",
    "ISK", "Icelandic Krona",
    "JPY", "Japanese Yen",
    "KRW", "South Korean Won",
    "LTL", "Lithuanian Litas",
    "LVL", "Latvian Lats",
    "MYR", "Malaysian Ringgit",
    "NZD", "New Zealand Dollar",
    "NOK", "Norwegian Krone",
    "PHP", "Philippine Peso",
    "PLN", "Polish Zloty",
    "ROL", "Romanian Leu",
    "RON", "Romanian New Leu",
    "RUB", "Russian Rouble",
    "SGD", "Singapore Dollar",
    "SIT", "Slovenian Tolar",
    "SKK", "Slovakian Koruna",
    "SEK", "Swedish Krona",
    "THB", "Thai Baht",
    "TRY", "Turkish New Lira",
    "USD", "U.S. Dollar",
    "ZAR", "South African Rand"
  };
}

// Stand-in for the weather data of the weather template (assets/www/weather_template.html).
showWeather({
    "place": "Musterstadt",
    "days": [
        {"day": "Heute", "text": "heiter", "min": 9, "max": 18},
        {"day": "Morgen", "text": "Regenschauer", "min": 8, "max": 15},
        {"day": "Übermorgen", "text": "sonnig", "min": 10, "max": 21}
    ]
});

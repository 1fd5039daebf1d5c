[
{"code": "ar", "iso": "ara", "names": {"en": "Arabic", "ar": "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "uk": "\u0410\u0440\u0430\u0431\u0441\u044c\u043a\u0430"}},
{"code": "uk", "iso": "ukr", "names": {"en": "Ukrainian", "ar": "\u0627\u0644\u0623\u0648\u0643\u0631\u0627\u0646\u064a\u0629", "uk": "\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430"}},
{"code": "en", "iso": "eng", "names": {"en": "English", "ar": "\u0627\u0644\u0625\u0646\u062c\u0644\u064a\u0632\u064a\u0629", "uk": "\u0410\u043d\u0433\u043b\u0456\u0439\u0441\u044c\u043a\u0430"}},
{"code": "de", "iso": "deu", "names": {"en": "German", "ar": "\u0627\u0644\u0623\u0644\u0645\u0627\u0646\u064a\u0629", "uk": "\u041d\u0456\u043c\u0435\u0446\u044c\u043a\u0430"}},
{"code": "fr", "iso": "fra", "names": {"en": "French", "ar": "\u0627\u0644\u0641\u0631\u0646\u0633\u064a\u0629", "uk": "\u0424\u0440\u0430\u043d\u0446\u0443\u0437\u044c\u043a\u0430"}},
{"code": "es", "iso": "spa", "names": {"en": "Spanish", "ar": "\u0627\u0644\u0625\u0633\u0628\u0627\u0646\u064a\u0629", "uk": "\u0406\u0441\u043f\u0430\u043d\u0441\u044c\u043a\u0430"}},
{"code": "it", "iso": "ita", "names": {"en": "Italian", "ar": "\u0627\u0644\u0625\u064a\u0637\u0627\u0644\u064a\u0629", "uk": "\u0406\u0442\u0430\u043b\u0456\u0439\u0441\u044c\u043a\u0430"}},
{"code": "pl", "iso": "pol", "names": {"en": "Polish", "ar": "\u0627\u0644\u0628\u0648\u0644\u0646\u062f\u064a\u0629", "uk": "\u041f\u043e\u043b\u044c\u0441\u044c\u043a\u0430"}},
{"code": "ru", "iso": "rus", "names": {"en": "Russian", "ar": "\u0627\u0644\u0631\u0648\u0633\u064a\u0629", "uk": "\u0420\u043e\u0441\u0456\u0439\u0441\u044c\u043a\u0430"}},
{"code": "pt", "iso": "por", "names": {"en": "Portuguese", "ar": "\u0627\u0644\u0628\u0631\u062a\u063a\u0627\u0644\u064a\u0629", "uk": "\u041f\u043e\u0440\u0442\u0443\u0433\u0430\u043b\u044c\u0441\u044c\u043a\u0430"}},
{"code": "tr", "iso": "tur", "names": {"en": "Turkish", "ar": "\u0627\u0644\u062a\u0631\u0643\u064a\u0629", "uk": "\u0422\u0443\u0440\u0435\u0446\u044c\u043a\u0430"}},
{"code": "zh", "iso": "zho", "names": {"en": "Chinese", "ar": "\u0627\u0644\u0635\u064a\u0646\u064a\u0629", "uk": "\u041a\u0438\u0442\u0430\u0439\u0441\u044c\u043a\u0430"}},
{"code": "ja", "iso": "jpn", "names": {"en": "Japanese", "ar": "\u0627\u0644\u064a\u0627\u0628\u0627\u0646\u064a\u0629", "uk": "\u042f\u043f\u043e\u043d\u0441\u044c\u043a\u0430"}},
{"code": "nl", "iso": "nld", "names": {"en": "Dutch", "ar": "\u0627\u0644\u0647\u0648\u0644\u0646\u062f\u064a\u0629", "uk": "\u041d\u0456\u0434\u0435\u0440\u043b\u0430\u043d\u0434\u0441\u044c\u043a\u0430"}},
{"code": "cs", "iso": "ces", "names": {"en": "Czech", "ar": "\u0627\u0644\u062a\u0634\u064a\u0643\u064a\u0629", "uk": "\u0427\u0435\u0441\u044c\u043a\u0430"}}
]

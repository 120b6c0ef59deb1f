#!/usr/bin/env python3
"""Makes every resource file the game opens, in its plainest working form, in src/main/resources/:
the packs 1..16 and EN and the chunk file 0 (layouts: shared/joining/resources.md section 2).
All entries are stored (flag < 127). Art is missing, so sprites are placeholder layouts (format in
Sprite.java), pictures are one dark colour and sounds are one- or two-note MIDI files.
Texts are plain English, one table per string set of EN. Run from the repository root."""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- containers (resources.md 2.1, 2.3, 2.4, 2.5) ----
def pack(entries):                       # one file: u16 count, u16 files=1, u16 first=0, u32 offsets
    pos, offs = 10 + 4 * len(entries), []
    for e in entries:
        offs.append(pos)
        pos += len(e)
    return struct.pack('<HHH', len(entries), 1, 0) + struct.pack('<%dI' % (len(offs) + 1), *offs, pos) + b''.join(entries)

def entry(payload, flag=0):              # flag byte below 127: stored
    return bytes([flag]) + payload

ABSENT = b'\0\0'                         # 1-byte payload: "absent, use the fallback"

def int_array(a):   return entry(b'\x2a' + struct.pack('<H%di' % len(a), len(a), *a))
def short_array(a): return entry(b'\x19' + struct.pack('<H%dh' % len(a), len(a), *a))
def byte_array(b):  return entry(bytes([0, len(b)]) + bytes(b))   # fewer than 256 bytes

def string_table(strings):               # u32 count, u32 end of each string, ISO-8859-1 bytes
    data = [s.encode('latin-1') for s in strings]
    ends, end = [], 0
    for d in data:
        end += len(d)
        ends.append(end)
    return entry(struct.pack('<%dI' % (len(ends) + 1), len(ends), *ends) + b''.join(data))

# ---- sprites (format at the top of Sprite.java; times in 40 ms ticks, all >= 1) ----
def sprite(modules, frames, anims, palettes=1):
    b = struct.pack('<H', len(modules)) + b''.join(bytes(m) for m in modules)
    b += struct.pack('<H', len(frames))
    for f in frames:
        b += bytes([len(f)]) + b''.join(struct.pack('<Hbb', *e) for e in f)
    b += struct.pack('<H', len(anims))
    for a in anims:
        b += bytes([len(a)]) + b''.join(struct.pack('<HB', *s) for s in a)
    return entry(b + bytes([palettes]))

def generic(palettes=1, sizes={}):
    """80 modules (16x16 unless sized), frame f shows module f (80 frames), animation a shows
    frame a for six steps of 80 ms (48 animations). Covers every index the game uses: frames up to
    76 on /7 e0, module 72 of /7 e0 and module 35 of the controller, animations up to 47 on /12 e6.
    Six steps, because the game seeks to steps 3, 4, 5, 8 and 13, and SoundEngine.seek wraps the
    last two into range."""
    return sprite([sizes.get(m, (16, 16)) for m in range(80)], [[(f, 0, 0)] for f in range(80)],
                  [[(a, 2)] * 6 for a in range(48)], palettes)

FONT = sprite([(8, 10)], [[(0, 0, 0)]], [[(0, 1)]], 5)    # text itself uses the phone's font; 5 styles

# /12 e2, answer board (GameObject state 1, drawn at 120,12): frame 0 is the border (entries 0-4),
# frame 1 holds the four row styles (entries 5-8) that drawSlot copies into a row's entry, and
# frames 2-6 are the five answer rows, one entry each (entries 9-13), 19 px apart.
BOARD = sprite([(216, 2), (2, 100), (100, 12), (200, 17), (200, 17), (200, 17), (200, 17)],
               [[(0, -108, 0), (0, -108, 98), (1, -108, 0), (1, 106, 0), (2, -50, -6)],
                [(m, -100, 6) for m in (3, 4, 5, 6)]] + [[(3, -100, 6 + 19 * i)] for i in range(5)],
               [[(0, 5)]])
# /12 e3, score meters (GameObject state 2): frame 0 outline, 1 back strips (modules 1-6, set to 71
# high by the game), 2 divider, 3 background (module 12), 4-7 the fill of player 0-3 (modules 7-10,
# whose height the game sets to the score).
METERS = sprite([(12, 71)] + [(2, 71)] * 6 + [(10, 1)] * 4 + [(12, 1), (12, 71)],
                [[(0, -6, 0)], [(m, 2 * m - 7, 0) for m in range(1, 7)], [(11, -6, 0)], [(12, -6, 0)]]
                + [[(m, -5, 0)] for m in range(7, 11)], [[(0, 5)]])

# ---- pictures and sounds ----
def png(w, h, rgb=(24, 24, 64)):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

def midi(*notes):                        # format 0, one track; each note a beat on channel 1
    track = b''.join(bytes([0, 0x91, n, 100, 0x60, 0x81, n, 0]) for n in notes) + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

# ---- texts (/EN sets 0-3; ids the code does not use get a placeholder) ----
COUNT = 700
PLACEHOLDER = 'Unused text'

SET0 = {  # the first "press a key" screen
    4: 'Press any key',
    5: 'Welcome to the music quiz! Name the songs faster than your rivals. '
       'The songs come from the Internet, so the game needs a network connection.',
}

GENRES = {'p': 'Pop', 'k': 'Rock', 'e': 'Easy Listening', 'r': 'R&B/Hip-Hop', 'd': 'Dance', 'a': 'Shuffle'}
DECADES = {'7': '1970s', '8': '1980s', '9': '1990s', '0': '2000s'}
RANKS = ['No score', 'Tone deaf', 'Beginner', 'Listener', 'Fan', 'Music lover', 'Collector',
         'Expert', 'DJ', 'Star', 'Legend', 'Perfect!']          # score 0, 1-99, ..., 900-999, 1000

SET1 = {  # menus, online, categories, difficulty, characters, statistics, career
    0: 'Select', 1: 'OK', 2: 'Back', 3: 'Cancel',              # soft keys
    6: 'Yes', 7: 'No', 14: 'Enable sound?', 15: 'Sound',
    17: 'Low', 18: 'Medium', 19: 'High', 21: 'Off',            # unused volume rows
    22: 'Loading...', 23: 'Press any key', 27: 'Are you sure?',
    29: 'Main menu', 30: 'Quiz Show', 31: 'Quick Play', 32: 'Career', 33: 'Play', 34: 'More games',
    35: 'Extras', 36: 'Download', 37: 'Online', 38: 'Options', 39: 'Help', 41: 'About', 43: 'Exit',
    46: 'Bronze', 47: 'Silver', 48: 'Gold', 49: 'Continue', 50: 'medal',   # career medal legend
    51: 'Choose a player', 52: 'Group', 53: 'Player', 54: 'Colour',
    55: 'Ann', 56: 'Bob', 57: 'Cleo', 58: 'Dan', 59: 'Eve', 71: 'Finn', 72: 'Gina', 73: 'Hugo',
    74: 'Iris', 75: 'Jack', 76: 'Kim', 77: 'Leo', 78: 'Mia', 79: 'Nick', 80: 'Olga',
    91: 'Vibration', 92: 'Reset data', 93: 'Pause menu', 100: 'Statistics',
    102: 'Collection', 103: '1970s items', 104: '1980s items', 105: '1990s items',
    106: '2000s items', 107: 'Bonus items', 261: ' of 20 unlocked',
    109: 'stats', 110: 'Average score', 111: 'Worst: ', 112: 'Best: ', 113: 'Last: ',
    114: 'Online rank', 115: 'Games played: ', 116: 'Last 10 games', 117: 'Category averages',
    118: '70s', 119: '80s', 120: '90s', 121: '2000s', 122: 'Shuffle',   # chart rows: decades,
    123: 'Dance', 124: 'Pop', 125: 'R&B', 126: 'Rock', 127: 'Easy',      # then genres d p r k e
    128: 'No games played yet.', 129: 'Not ranked online.',
    145: 'Press 5 to continue', 146: 'Start',
    148: 'Leaderboards', 149: 'Top players', 150: 'Around me', 151: 'Challenge', 153: 'Rate the game',
    154: 'Delete account', 156: 'Change name',
    157: 'Awful', 158: 'Very bad', 159: 'Bad', 160: 'Poor', 161: 'Average', 162: 'Fair',
    163: 'Good', 164: 'Very good', 165: 'Great', 166: 'Brilliant',       # ratings 1..10
    167: 'Online', 168: 'Your name:', 169: '(4 to 15 characters)', 171: 'Your code:',
    172: '(10 digits)', 173: '* deletes a character', 174: 'New name:',
    175: 'That name is taken. Try this one:', 176: 'Connecting to the server...',
    177: 'There is no account for this phone yet.',
    178: 'With an account you can send scores and challenge other players.',
    179: 'Create an account now?', 180: 'Login failed. Try again later.',
    181: 'Your new name:', 182: 'Logged in as:', 183: 'Thanks for your rating!',
    184: 'Account deleted.', 185: 'Network error', 186: 'No connection. Check your settings.',
    187: 'Server error', 188: 'This takes a while.', 189: 'Press Cancel to stop.',
    190: 'Please wait...', 191: 'Looking for rivals...', 192: 'Play more games first.',
    193: 'No rivals found.', 194: 'Send scores', 195: 'Sending your scores...',
    196: 'Scores sent!', 198: 'No players found', 199: 'for this table.',
    200: 'No new scores to send.', 201: 'Leaderboards',
    202: '1970s', 203: '1980s', 204: '1990s', 205: '2000s', 206: 'Shuffle', 207: 'Dance',
    208: 'Pop', 209: 'R&B/Hip-Hop', 210: 'Rock', 211: 'Easy Listening', 212: 'Overall',
    218: 'Loading the table...', 219: 'The best players of this table.',
    220: 'The players close to your rank.', 221: 'Pace:', 222: 'No scores in this table yet.',
    223: 'No expansion packs available.', 225: 'Press 5 to get or buy.', 226: 'Owned packs download. ',
    227: 'Free', 229: 'The pack', 230: 'is installed!', 231: 'Find it in the category list.',
    233: 'Buy this pack?', 234: 'Rival',
    235: 'Category', 236: '1970s', 237: '1980s', 238: '1990s', 239: '2000s', 240: 'Pop', 241: 'Rock',
    242: 'Easy Listening', 243: 'R&B/Hip-Hop', 244: 'Dance', 245: 'Shuffle',
    246: 'Difficulty', 248: 'Easy', 249: 'Normal', 250: 'Hard', 251: 'Expert',
    252: 'Career', 253: 'Warm-up', 254: 'Club Nights', 255: 'Radio Hits', 256: 'Time Machine',
    257: 'Genre Mix', 258: 'Fast Fingers', 259: 'Expert Zone', 260: 'Grand Final',
    266: 'This deletes your', 267: 'progress and', 268: 'statistics!',
    331: 'Win 1970s and Dance\non Expert to unlock.',           # two lines: both are drawn
    332: 'Win Shuffle and Easy Listening\non Expert to unlock.',
    333: 'Win 1990s and Rock\non Expert to unlock.', 334: 'Win 2000s and R&B\non Expert to unlock.',
    341: 'Loading...@@Listen to each song@and buzz in first!',          # split at '@'
    342: 'Loading...@@Reach round 2,@then win the final!',
    343: 'Loading...@@Keys 1 and 3@use a joker!',
    345: 'Help', 346: 'Quiz Show: beat three rivals.',
    347: 'Press 5 to buzz in, then answer.',
    348: 'Quick Play: name many songs.',
    349: 'Career: win levels for medals.',
    351: 'Online: scores and challenges.',
    352: 'Win ', 353: 'more levels', 354: 'to open the next group.',
}
SET1.update({131 + i: r for i, r in enumerate(RANKS)})

SET2 = {  # in game: questions, host, pause menu, results, messages
    0: 'Select', 2: 'Back', 3: 'Menu', 4: 'Continue', 5: 'Skip', 8: 'Quit', 9: 'Next', 10: 'OK',
    12: 'Pause',
    13: 'Name the artist:', 14: 'Name the song:', 15: 'Name the year:', 16: 'Bonus question:',
    19: 'Pop', 20: 'Rock', 21: 'Easy Listening', 22: 'R&B/Hip-Hop', 23: 'Dance', 24: 'Shuffle',
    25: 'Paused', 26: 'Resume', 27: 'Main menu', 28: 'Options', 29: 'Help', 30: 'Exit game',
    31: 'Options', 32: 'Sound', 33: 'Vibration', 39: 'Vibration', 40: 'On', 41: 'Off',
    42: 'Are you sure?', 43: 'No', 44: 'Yes', 670: 'Sound', 671: 'Off', 672: 'On',
    60: 'Your score: ', 61: 'Score: ', 62: 'Press any key to start!',
    262: 'Congratulations!', 263: 'Look for it in', 264: 'the collection.', 265: 'You unlocked:',
    319: 'Statistics', 320: 'Average time', 321: 'Round 1 time', 322: 'Round 2 time',
    323: 'Final time', 324: 'Timeouts', 325: 'Missed songs', 326: 'Best streak',
    327: 'Get', 328: 'combo', 329: 'right answers', 330: 'to win!',   # "Get 6 right answers to win!"
    367: 'The server is slow.', 368: 'Please wait...', 369: 'Could not get the songs.',
    370: 'Server error', 371: 'Press FIRE', 372: 'to try again.',      # 371: no digit five
    373: 'Press any key for the next song.', 374: 'sec', 375: 'Song', 376: 'Get ready!',
    377: 'Clues:', 379: 'Decade', 380: 'Style',
    382: 'Round 1: listen', 383: 'to the song and', 384: 'buzz in first with 5.',
    385: 'Then pick the right', 386: 'answer from the list.', 387: 'Five right answers', 388: 'win the round.',
    389: 'The two best players', 390: 'go on to round 2.', 391: 'Good luck!',
    392: 'Good evening and', 393: 'welcome to the quiz!', 394: 'Four players tonight', 395: 'play for the title.',
    396: 'Stay tuned!', 397: "Here are tonight's", 398: 'four players.', 399: 'Give them a hand!',
    400: 'The rules: buzz in', 403: 'with 5, then pick', 404: 'the right answer.',
    406: 'you know your music:', 407: 'fits you best.', 408: 'I hear you love',
    409: 'you are new here.', 410: 'is your thing!', 411: 'you are the expert for',
    412: 'Good luck', 413: 'to all of you!', 414: 'Let the game begin!',
    415: 'Round 2: a duel!', 416: 'Buzz in first to win.',
    418: 'First finalist: ', 419: 'Second finalist: ', 420: 'They meet in', 421: 'round 2!',
    422: 'Bad luck for', 423: 'and', 424: 'you are out.', 425: 'Thanks for', 426: 'playing!',
    427: 'On to round 2!', 430: 'End of the round!', 431: 'Duel bonus:', 432: 'Round bonus:',
    433: 'And the winner is', 434: 'Congratulations!', 435: 'On to the final!',
    436: 'Did you win,', 437: 'Not this time.', 438: 'You lost the duel.', 439: 'Better luck next time!',
    440: 'Get ready for the final!', 441: 'the',
    442: 'Round 2 is a duel:', 443: 'buzz in before', 444: 'your rival does.',
    445: 'Win the duel to', 446: 'reach the final.', 447: 'Good luck!',
    448: 'Welcome to the final!', 449: 'You play alone now.', 450: 'You have',
    451: 'seconds to give', 452: 'ten right answers.', 453: 'Ready?',
    454: 'The final: answer', 455: 'alone against the clock.', 456: 'A right answer adds time,',
    457: 'a wrong one takes time.', 458: 'Ten right answers win!',
    459: 'Time is up!', 460: 'Well played, ', 461: 'you gave more than', 462: 'four right answers.',
    463: 'That wins you', 464: 'a small prize!', 465: "Let's see", 466: 'what it is...',
    473: 'Ten right answers!', 474: 'That means you win', 475: 'the grand prize,',
    476: 'Here it comes!', 477: 'Your prize is', 478: 'on its way!',
    479: 'Once again,', 480: 'you are our', 481: 'champion!',
    482: 'The other players', 483: 'go home with', 484: 'a CD of', 485: "tonight's songs.",
    486: 'Good night!', 487: 'Time is up, ', 488: 'you gave fewer than', 489: 'four right answers.',
    490: 'No prize this time.', 491: "But don't give up!", 492: 'Practice makes', 493: 'perfect.',
    494: 'Try again soon!', 495: 'Thanks for playing', 496: 'the music quiz!',
    497: 'Quick Play: answer', 498: 'as many songs', 499: 'as you can. Keys 1', 500: 'and 3 use a joker.',
    501: 'Are you ready,', 502: 'Your rival is', 503: 'Press any key!', 504: 'Press any key!',
    505: 'Game over! You are out.', 506: 'The game is over!', 507: 'Bonus points:',
    508: 'Game over!', 509: 'Score: ', 510: 'Right answers: ', 511: 'Well played!',
    512: 'Well done!', 513: 'You finished', 519: 'A bronze medal!', 520: 'A silver medal!',
    521: 'A gold medal!', 522: 'Level failed!', 523: 'Try again?',
    524: 'Your result', 525: 'Right: ', 526: 'Wrong: ', 528: 'Final result',
    537: 'Get ready for', 538: 'round 1!', 539: 'round 2!', 540: 'the final!',
    546: 'The answer was:', 549: 'No-miss bonus!', 550: 'Streak bonus!', 553: 'Super streak bonus!',
    554: ' seconds',                                           # "+ 5 seconds"
    555: 'A night out at', 556: 'a dance club', 557: 'with the best', 558: 'music of the 70s!',
    559: 'Front row seats', 560: 'for a big', 561: 'pop concert', 562: 'of the 80s!',
    563: 'A brand new', 564: 'electric guitar', 565: 'to play the rock', 566: 'of the 90s!',
    567: 'A day in a', 568: 'real studio', 569: 'with R&B stars', 570: 'of today!',
    571: 'A jukebox', 572: 'full of songs', 573: 'of every style', 574: 'and decade!',
    575: 'Better luck next time!', 576: 'So close to the final!', 578: 'A good final!',
    579: 'You are the champion!',
    620: 'Tip', 642: 'Help', 643: 'Press 5 to buzz in.', 644: 'Up and down pick an answer.',
    645: 'Fast answers score more points.', 646: 'The left soft key pauses.',
    648: 'Right answers in a row make a combo.',
    649: 'Category choice', 650: 'Normal level', 651: 'Hard level', 652: 'Expert level',
    653: 'unlocked for', 654: 'every game',            # "!<650> <653>\n<genre>." and "!<649> <653>\n<654>!"
    656: 'a new player is unlocked!', 657: 'You mastered 2000s and R&B',
    658: 'You mastered 1990s and Rock', 659: 'You mastered Shuffle and Easy',
    660: 'You mastered 1970s and Dance', 661: 'A new career group is open!',
    662: '1970s', 663: '1980s', 664: '1990s', 665: '2000s', 666: 'Shuffle',
    667: 'Getting songs...', 668: 'Get ready...', 669: 'Level over',
}
SET2.update({48 + i: r for i, r in enumerate(RANKS)})
PRIZES = ['a music box', 'a signed poster', 'a pair of headphones', 'a fan T-shirt', 'a concert ticket',
          'a vinyl record', 'a karaoke night', 'a pocket radio', 'a gold badge', 'a tour mug']
for i, prize in enumerate(PRIZES):                           # 580 + 4k: consolation prizes
    SET2.update({580 + 4 * i: 'Your prize is', 581 + 4 * i: prize + '!', 582 + 4 * i: 'Enjoy it,', 583 + 4 * i: 'and come back soon!'})
TIPS = ['Buzz in early: fast answers score more.', 'A wrong answer costs time in the final.',
        'Right answers in a row make a combo.', 'Play every category to find your best.',
        'The two best players reach round 2.', 'In the final, ten right answers win.',
        'Keys 1 and 3 use a joker in Quick Play.', 'Win career levels to earn medals.',
        'Expert wins unlock new players.', 'Send your scores online to get a rank.',
        'Challenge players of your own level.', 'Each decade has its own venue.',
        'Listen to the first notes closely.', 'Easy levels accept any answer style.',
        'Hard levels also ask for the year.', 'Pause the game with the left soft key.',
        'Statistics show your last ten games.', 'Beat a category on every level.',
        'Rivals have their favourite styles.', 'Download packs for new songs.']
SET2.update({621 + i: t for i, t in enumerate(TIPS)})

ITEMS = ['Vinyl record', 'Cassette', 'Poster', 'Jukebox', 'Microphone', 'Guitar', 'Drum kit',
         'Headphones', 'Radio', 'Turntable', 'Gold disc', 'Platinum disc', 'Stage light',
         'Mixing desk', 'Keyboard', 'Saxophone', 'Ticket', 'T-shirt', 'Trophy', 'Tour bus']
ITEM_PAGES = ['1970s', '1980s', '1990s', '2000s', 'Bonus']
SET2.update({63: 'Locked', 64: 'Bonus', 65: 'collection'})   # footer "1970$ collection"
for p, page in enumerate(ITEM_PAGES):    # collection: 66+60p+3e = name, +1 caption, +2 how to get it
    for e, item in enumerate(ITEMS):
        for k, text in enumerate((page + ' ' + item, 'A ' + item.lower() + ' of the ' + page + '.',
                                  'Win games to unlock it.')):
            SET2.setdefault(66 + 60 * p + 3 * e + k, text)   # ids the game uses elsewhere win

# Career levels 0-49 (269+L in sets 1 and 2): name|description (3 lines)|right pattern|wrong pattern|
# seconds or -1|target|misses or -1|mode (T title, A artist, Y year, other mixed)|company code|
# Levels 4, 20, 41, 47, 49 count combos; 27 and 45 pick a random category, for which the game puts
# its own G/Y tokens in front of field 2. The game adds _L<difficulty>_R1 / _R0 and the server
# query needs a count (recordFields slot 13), so the loop below adds _X20 (songs) / _X80 (names).
ANY = 'G[a-z]_Y[y!]..'
LEVELS = [
    ('First Notes', 'Name 3 pop song titles.', 'Gp_Y[y!]..', 'Gp_Y[y!]..', -1, 3, -1, 'T', 'p'),
    ('Who Sings?', 'Name 4 artists of any year.', ANY, ANY, -1, 4, -1, 'A', 'a'),
    ('Dance Night', 'Name 4 dance hits of the 70s.', 'Gd_Yy7.', 'Gd_Y[y!]..', -1, 4, -1, 'T', 'd'),
    ('Eighties Pop', 'Name 4 pop hits of the 80s.', 'Gp_Yy8.', 'Gp_Y[y!]..', 180, 4, -1, 'T', '8'),
    ('First Combo', 'Answer 3 songs right in a row.', ANY, ANY, -1, 3, -1, 'M', 'a'),
    ('Rock On', 'Name 6 rock artists.', 'Gk_Y[y!]..', 'Gk_Y[y!]..', -1, 6, 3, 'A', 'k'),
    ('Year Guess', 'Give the year of 4 songs.', 'G[a-z]_Yy[789].', 'G[a-z]_Yy[789].', -1, 4, 3, 'Y', '9'),
    ('Club Opening', 'Name 4 dance songs.', 'Gd_Y[y!]..', 'Gd_Y[y!]..', 120, 4, -1, 'T', 'd'),
    ('R&B Lounge', 'Name 6 R&B artists.', 'Gr_Y[y!]..', 'Gr_Y[y!]..', -1, 6, 4, 'A', 'r'),
    ('Easy Evening', 'Name 6 easy listening songs.', 'Ge_Y[y!]..', 'Ge_Y[y!]..', 180, 6, -1, 'T', 'e'),
    ('Nineties Club', 'Name 6 songs of the 90s.', 'G[a-z]_Yy9.', 'G[a-z]_Yy9.', -1, 6, 3, 'M', '9'),
    ('Party Years', 'Give the year of 6 dance songs.', 'Gd_Y[y!]..', 'Gd_Y[y!]..', -1, 6, 4, 'Y', '7'),
    ('Late Night', 'Name 7 songs of the 2000s.', 'G[a-z]_Y!0.', 'G[a-z]_Y!0.', -1, 7, 3, 'T', '0'),
    ('Last Dance', 'Name 8 dance artists.', 'Gd_Y[y!]..', 'Gd_Y[y!]..', 180, 8, -1, 'A', 'd'),
    ('Top of the Pops', 'Name 6 pop titles.', 'Gp_Y[y!]..', 'Gp_Y[y!]..', -1, 6, 3, 'T', 'p'),
    ('Request Show', 'Name 6 artists of the 80s.', 'G[a-z]_Yy8.', 'G[a-z]_Yy8.', -1, 6, 3, 'A', '8'),
    ('Rock Radio', 'Name 7 rock songs.', 'Gk_Y[y!]..', 'Gk_Y[y!]..', 180, 7, -1, 'T', 'k'),
    ('Oldies Hour', 'Give the year of 6 songs of the 70s.', 'G[a-z]_Yy7.', 'G[a-z]_Yy7.', -1, 6, 3, 'Y', '7'),
    ('Chart Mix', 'Name 8 songs of any style.', ANY, ANY, -1, 8, 4, 'M', 'a'),
    ('Hit Parade', 'Name 8 pop songs.', 'Gp_Y[y!]..', 'Gp_Y[y!]..', 240, 8, -1, 'T', 'p'),
    ('Radio Combo', 'Answer 4 songs right in a row.', ANY, ANY, -1, 4, -1, 'M', 'e'),
    ('Back to the 70s', 'Name 7 songs of the 70s.', 'G[a-z]_Yy7.', 'G[a-z]_Yy7.', -1, 7, 3, 'T', '7'),
    ('Back to the 80s', 'Name 7 artists of the 80s.', 'G[a-z]_Yy8.', 'G[a-z]_Yy8.', -1, 7, 3, 'A', '8'),
    ('Back to the 90s', 'Give the year of 7 songs of the 90s.', 'G[a-z]_Yy9.', 'G[a-z]_Yy9.', -1, 7, 3, 'Y', '9'),
    ('New Century', 'Name 7 songs of the 2000s.', 'G[a-z]_Y!0.', 'G[a-z]_Y!0.', 180, 7, -1, 'T', '0'),
    ('Decade Jump', 'Name 6 songs of the 70s to the 90s.', 'G[a-z]_Yy[789].', 'G[a-z]_Yy[789].', -1, 6, 3, 'M', '9'),
    ('Year by Year', 'Give the year of 8 songs.', ANY, ANY, -1, 8, 4, 'Y', 'a'),
    ('Surprise Trip', 'A random category. Name 7 songs.', '', ANY, -1, 7, 3, 'M', 'a'),
    ('Pop Quiz', 'Name 8 pop artists.', 'Gp_Y[y!]..', 'Gp_Y[y!]..', -1, 8, 3, 'A', 'p'),
    ('Rock Quiz', 'Name 8 rock titles.', 'Gk_Y[y!]..', 'Gk_Y[y!]..', 240, 8, -1, 'T', 'k'),
    ('Easy Quiz', 'Name 8 easy listening songs.', 'Ge_Y[y!]..', 'Ge_Y[y!]..', -1, 8, 3, 'M', 'e'),
    ('R&B Quiz', 'Give the year of 7 R&B songs.', 'Gr_Y[y!]..', 'Gr_Y[y!]..', -1, 7, 3, 'Y', 'r'),
    ('Dance Quiz', 'Name 8 dance artists.', 'Gd_Y[y!]..', 'Gd_Y[y!]..', -1, 8, 3, 'A', 'd'),
    ('Style Mixer', 'Name 8 songs of mixed styles.', 'G[pkerd]_Y[y!]..', 'G[pkerd]_Y[y!]..', -1, 8, 3, 'M', 'a'),
    ('Genre Master', 'Name 10 songs.', 'G[pkerd]_Y[y!]..', 'G[pkerd]_Y[y!]..', 240, 10, -1, 'T', 'e'),
    ('Quick Start', 'Name 4 songs.', ANY, ANY, 60, 4, -1, 'T', 'a'),
    ('Speed Pop', 'Name 4 pop songs.', 'Gp_Y[y!]..', 'Gp_Y[y!]..', 90, 4, -1, 'T', 'p'),
    ('Rush Hour', 'Name 6 artists of the 80s.', 'G[a-z]_Yy8.', 'G[a-z]_Yy8.', 120, 6, -1, 'A', '8'),
    ('Time Trial', 'Give the year of 6 songs.', 'G[a-z]_Y!0.', 'G[a-z]_Y[y!]..', 120, 6, -1, 'Y', '0'),
    ('Rock Sprint', 'Name 7 rock songs.', 'Gk_Y[y!]..', 'Gk_Y[y!]..', 120, 7, -1, 'T', 'k'),
    ('No Mistakes', 'Name 6 R&B songs.', 'Gr_Y[y!]..', 'Gr_Y[y!]..', -1, 6, 1, 'M', 'r'),
    ('Fast Combo', 'Answer 6 songs right in a row.', ANY, ANY, -1, 6, -1, 'M', '7'),
    ('Deep Cuts', 'Name 10 songs.', ANY, ANY, -1, 10, 3, 'M', 'a'),
    ('Seventies Expert', 'Name 8 artists of the 70s.', 'G[a-z]_Yy7.', 'G[a-z]_Yy7.', 120, 8, -1, 'A', '7'),
    ('Year Expert', 'Give the year of 8 songs.', 'G[a-z]_Yy9.', 'G[a-z]_Y[y!]..', -1, 8, 2, 'Y', '9'),
    ('Lucky Draw', 'A random category. Name 8 songs.', '', ANY, -1, 8, 2, 'M', 'a'),
    ('Perfect Ten', 'Name 10 pop songs.', 'Gp_Y[y!]..', 'Gp_Y[y!]..', -1, 10, 2, 'M', 'p'),
    ('Combo Expert', 'Answer 8 songs right in a row.', ANY, ANY, -1, 8, -1, 'M', 'k'),
    ('Marathon', 'Name 10 R&B songs.', 'Gr_Y[y!]..', 'Gr_Y[y!]..', 180, 10, -1, 'M', 'r'),
    ('Grand Final', 'Answer 10 songs right in a row.', ANY, ANY, -1, 10, -1, 'M', 'e'),
]
def describe(task, seconds, misses):   # the level list draws exactly three lines of this
    time = 'No time limit.' if seconds < 0 else '%d seconds to play.' % seconds
    return '\n'.join([task, time, 'Any number of misses.' if misses < 0 else 'One miss ends the level.'
                      if misses == 1 else '%d misses end the level.' % misses])
for level, (name, task, right, wrong, seconds, target, misses, mode, company) in enumerate(LEVELS):
    right = right + '_X20' if right else 'X20'
    fields = (name, describe(task, seconds, misses), right, wrong + '_X80', seconds, target, misses, mode, company)
    SET1[269 + level] = SET2[269 + level] = ''.join('%s|' % f for f in fields)

CREDITS = ['Credits', ' ', 'Music Quiz', 'Version #', ' ', '*Game design', 'The design team', ' ',
           '*Programming', 'The code team', ' ', '*Graphics', 'The art team', ' ', '*Music and sound',
           'The audio team', ' ', '*Testing', 'The test team', ' ', '*Online service', 'The server team',
           ' ', '*Thanks to', 'Everyone who played', ' ', 'Thank you for playing!']
SET3 = {0: 'Back'}                       # id 1 is the title and the first of the lines 1..129
SET3.update({1 + i: CREDITS[i] if i < len(CREDITS) else ' ' for i in range(129)})

# Texts of the games are read while the menus' set is loaded too (the loading tip, a career
# level's goal, the results and unlock messages after the return to the menus): set 1 holds every
# set 2 text whose id it does not use itself.
for i, text in SET2.items():
    SET1.setdefault(i, text)

def strings(texts):
    return string_table([texts.get(i, PLACEHOLDER) for i in range(COUNT)])

# ---- the files ----
def character_table():                   # stride 15: 14 stats of 50, then the id (ascending)
    rows = [[50] * 14 + [i] for i in [0, 1, 2, 3, 4] + list(range(70, 80))]
    return [15] + sum(rows, [])

FILES = {
    '0': struct.pack('<i', 2) + b''.join(struct.pack('<i', 10) + b'audio/midi' for _ in range(2)),
    '1': pack([int_array([round(256 * math.sin(k * math.pi / 128)) for k in range(256)]),  # sine, 0..64 used
               int_array([round(16 * math.sqrt(i)) for i in range(256)])]),               # sqrt
    '2': pack([short_array(range(256)), FONT, ABSENT, ABSENT, ABSENT, ABSENT, FONT]),
    '3': pack([entry(midi(60 + k), 1) for k in range(13)] + [entry(midi(60, 67), 1)]),   # flag 1: audio/midi
    '4': pack([generic(sizes={k: (9, 2 + 4 * k) for k in range(6)}),     # e0 level meter, 8 px apart
               generic(7, {1: (1, 8), 3: (1, 8), 4: (1, 8), 5: (1, 8), 6: (3, 10)}),  # e1 progress bar
               generic(), generic(sizes={6: (11, 11), 14: (12, 9)}),    # e2 hands, e3 key and pace icons
               generic(sizes={2: (100, 7), 3: (100, 7)}),               # e4 score bar: fill, frame
               generic(), generic(), generic(), generic(), generic(), generic()]),
    '5': pack([generic(), generic(), generic(sizes={4: (100, 20)}), generic()]),  # e2 frame 4: name box
    '6': pack([generic(2) for _ in range(5)]),
    '7': pack([generic() for _ in range(9)]),
    '12': pack([generic(), generic(), BOARD, METERS, generic(),
                generic(sizes={0: (20, 1), 1: (0, 0), 2: (0, 0)}),  # e5: 2 s hold, closing animation, no clip
                generic(), generic()]),
    '13': pack([entry(png(24, 10)), generic(), entry(png(240, 320)), entry(png(240, 320))]),
    '14': pack([byte_array(character_table()), byte_array([0] * 100)]),
    '15': pack([generic(3) for _ in range(5)]),
    '16': pack([generic(3) for _ in range(10)]),
    'EN': pack([strings(SET0), strings(SET1), strings(SET2), strings(SET3)]),
}
for venue in ('8', '9', '10', '11'):     # every venue falls back to /12
    FILES[venue] = pack([ABSENT] * 8)

os.makedirs(OUT, exist_ok=True)
for name, data in sorted(FILES.items()):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-3s %7d bytes' % (name, len(data)))

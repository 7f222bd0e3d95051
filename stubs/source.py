"""Stand-in for the user's IPTV provider and the speed-test hosts (not a real provider).

Every reply is computed from the request and stubs/catalog.json (accounts, categories, channels,
movies, series with seasons and episodes; times are day offsets from now), as the app's Xtream and
M3U code reads them:
- GET /player_api.php?username=&password=[&action=...]: no action gives user_info (auth, status
  Active/Expired, exp_date epoch seconds as a string) and server_info; get_live_categories,
  get_vod_categories, get_series_categories, get_live_streams, get_vod_streams, get_series (top-level
  JSON arrays, filtered by category_id when given), get_series_info&series_id=, get_vod_info&vod_id=.
  Unknown credentials get {"user_info": {"auth": 0}}; an expired account gets empty lists.
- GET /get.php?username=&password=&type=m3u_plus|m3u: an #EXTM3U playlist of the same catalog.
- GET /live|movie|series/<user>/<pass>/<id>[.<ext>]: the catalog's media file for that id (stubs/media/),
  with Range support; live accepts no extension (the app sends none). 401 bad credentials, 403 expired.
- GET /images/<name>.png: a solid-colour PNG, made at request time, for names the catalog uses.
- Speed test: /__down?bytes=N (N zero bytes) and /files/10Mb.dat (10 MiB generated, Range support).
"""
import hashlib, json, os, re, struct, time, zlib
from urllib.parse import quote, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
CATALOG_PATH = os.path.join(HERE, "catalog.json")
MEDIA_DIR = os.path.join(HERE, "media")
DAY = 86400
CONTENT_TYPES = {"mp4": "video/mp4", "ts": "video/mp2t", "mkv": "video/x-matroska", "png": "image/png"}
_cache = {"catalog": (None, None), "files": {}, "ovh": None}


def _response(status=200, body=b"", content_type="application/json; charset=utf-8", headers=None):
    import server  # imported late: server.py imports this module while it starts
    return server.Response(status, body, content_type, headers)


def _json(obj, status=200):
    return _response(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"))


def catalog():
    """catalog.json, re-read whenever the file changes."""
    mtime = os.path.getmtime(CATALOG_PATH)
    if _cache["catalog"][0] != mtime:
        with open(CATALOG_PATH, encoding="utf-8") as f:
            _cache["catalog"] = (mtime, json.load(f))
    return _cache["catalog"][1]


def media_bytes(name):
    path = os.path.join(MEDIA_DIR, os.path.basename(name))
    if path not in _cache["files"]:
        with open(path, "rb") as f:
            _cache["files"][path] = f.read()
    return _cache["files"][path]


def mp4_duration_secs(data):
    """Duration from the MP4's moov/mvhd box (0 when it cannot be read)."""
    def boxes(buf, start, end):
        i = start
        while i + 8 <= end:
            size, kind = struct.unpack(">I4s", buf[i:i + 8])
            if size < 8:
                return
            yield kind, i + 8, min(i + size, end)
            i += size
    for kind, s, e in boxes(data, 0, len(data)):
        if kind == b"moov":
            for k, ms, _ in boxes(data, s, e):
                if k == b"mvhd":
                    if data[ms] == 1:
                        scale, dur = struct.unpack(">IQ", data[ms + 20:ms + 32])
                    else:
                        scale, dur = struct.unpack(">II", data[ms + 12:ms + 20])
                    return dur // scale if scale else 0
    return 0


def media_duration(cat):
    mp4 = cat["media"].get("mp4")
    return mp4_duration_secs(media_bytes(mp4)) if mp4 else 0


def hms(secs):
    return "%02d:%02d:%02d" % (secs // 3600, secs // 60 % 60, secs % 60)


# ---- accounts ---------------------------------------------------------------------------------

def base_url(req):
    host = req.headers.get("Host") or req.host or "127.0.0.1"
    return "https://" + host


def find_account(cat, username, password):
    for acct in cat["accounts"]:
        if acct["username"] == username and acct["password"] == password:
            return acct
    return None


def exp_epoch(acct, now):
    return now + int(acct["expires_in_days"]) * DAY


def is_active(acct, now):
    return exp_epoch(acct, now) > now


def user_info(acct, now):
    return {
        "username": acct["username"], "password": acct["password"],
        "message": catalog()["server"].get("message", ""), "auth": 1,
        "status": "Active" if is_active(acct, now) else "Expired",
        "exp_date": str(exp_epoch(acct, now)),
        "is_trial": "1" if acct.get("is_trial") else "0", "active_cons": "0",
        "created_at": str(now - int(acct.get("created_days_ago", 0)) * DAY),
        "max_connections": str(acct.get("max_connections", 1)),
        "allowed_output_formats": ["ts"],
    }


def server_info(req, now):
    host = req.headers.get("Host") or req.host
    name, _, port = host.partition(":")
    return {
        "url": name, "port": port or "443", "https_port": port or "443", "server_protocol": "https",
        "rtmp_port": "", "timezone": catalog()["server"].get("timezone", "UTC"),
        "timestamp_now": now, "time_now": time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(now)),
    }


# ---- catalog rows -----------------------------------------------------------------------------

def image_url(base, name):
    return "%s/images/%s.png" % (base, quote(name)) if name else ""


def image_names(cat):
    names = set()
    for s in cat["live"]["streams"] + cat["vod"]["streams"] + cat["series"]["items"]:
        names.update(n for n in (s.get("icon"), s.get("backdrop")) if n)
    return names


def stream_url(base, kind, acct, sid, ext):
    path = "/".join(quote(str(p), safe="") for p in (kind, acct["username"], acct["password"]))
    return "%s/%s/%s%s" % (base, path, sid, "." + ext if ext else "")


def categories(section):
    return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in section["categories"]]


def live_row(base, s, n, now):
    return {"num": n, "name": s["name"], "stream_type": "live", "stream_id": s["id"],
            "stream_icon": image_url(base, s["icon"]), "epg_channel_id": s["epg_id"] or None,
            "added": str(now - s["added_days_ago"] * DAY), "category_id": s["category"],
            "custom_sid": "", "tv_archive": 0, "direct_source": "", "tv_archive_duration": 0}


def vod_row(base, s, n, now):
    rating = s["rating"].replace(",", ".")
    return {"num": n, "name": s["name"], "stream_type": "movie", "stream_id": s["id"],
            "stream_icon": image_url(base, s["icon"]), "cover_big": image_url(base, s["icon"]),
            "rating": rating, "rating_5based": round(float(rating) / 2, 1),
            "added": str(now - s["added_days_ago"] * DAY), "category_id": s["category"],
            "container_extension": s["container"], "year": s["year"], "genre": s["genre"],
            "plot": s["plot"], "custom_sid": "", "direct_source": ""}


def series_row(base, s, n, now):
    return {"num": n, "name": s["name"], "series_id": s["id"], "cover": image_url(base, s["icon"]),
            "plot": s["plot"], "cast": s["cast"], "director": s["director"], "genre": s["genre"],
            "releaseDate": s["release_date"], "last_modified": str(now - s["modified_days_ago"] * DAY),
            "rating": s["rating"], "rating_5based": round(float(s["rating"].replace(",", ".")) / 2, 1),
            "backdrop_path": [image_url(base, s["backdrop"])] if s["backdrop"] else [],
            "youtube_trailer": s["trailer"], "episode_run_time": "0", "category_id": s["category"]}


def filtered(rows, items, category_id):
    return [r for r, it in zip(rows, items) if not category_id or it["category"] == category_id]


def episode_row(base, cat, series, season, ep, n, now):
    dur = media_duration(cat)
    return {"id": str(ep["id"]), "episode_num": n, "season": season["season"],
            "title": "%s - S%02dE%02d - %s" % (series["name"], season["season"], n, ep["title"]),
            "container_extension": "mp4", "custom_sid": "", "direct_source": "",
            "added": str(now - series["modified_days_ago"] * DAY),
            "info": {"plot": ep["plot"], "duration_secs": dur, "duration": hms(dur),
                     "movie_image": image_url(base, series["icon"]), "rating": series["rating"],
                     "releasedate": series["release_date"]}}


def series_info(base, cat, sid, now):
    s = next((x for x in cat["series"]["items"] if str(x["id"]) == sid), None)
    if s is None:
        return {"seasons": [], "info": {}, "episodes": {}}
    info = series_row(base, s, 1, now)
    info.update({"age": s["age"], "mpaa_rating": s["age"]})
    for k in ("num", "series_id"):
        info.pop(k)
    seasons, episodes = [], {}
    for season in s["seasons"]:
        eps = [episode_row(base, cat, s, season, ep, i + 1, now) for i, ep in enumerate(season["episodes"])]
        episodes[str(season["season"])] = eps
        seasons.append({"season_number": season["season"], "name": "Season %d" % season["season"],
                        "episode_count": len(eps), "cover": image_url(base, s["icon"]),
                        "air_date": s["release_date"], "overview": "", "id": s["id"] * 100 + season["season"]})
    return {"seasons": seasons, "info": info, "episodes": episodes}


def vod_info(base, cat, vid, now):
    s = next((x for x in cat["vod"]["streams"] if str(x["id"]) == vid), None)
    if s is None:
        return {"info": {}, "movie_data": {}}
    dur = media_duration(cat)
    info = {"name": s["name"], "o_name": s["name"], "movie_image": image_url(base, s["icon"]),
            "cover_big": image_url(base, s["icon"]), "plot": s["plot"], "description": s["plot"],
            "cast": s["cast"], "actors": s["cast"], "director": s["director"], "genre": s["genre"],
            "releasedate": "%s-01-01" % s["year"], "year": s["year"], "duration_secs": dur,
            "duration": hms(dur), "rating": s["rating"].replace(",", "."), "age": s["age"],
            "mpaa_rating": s["age"], "youtube_trailer": s["trailer"],
            "backdrop_path": [image_url(base, s["backdrop"])] if s["backdrop"] else []}
    data = vod_row(base, s, 1, now)
    movie_data = {k: data[k] for k in ("stream_id", "name", "added", "category_id", "container_extension",
                                       "custom_sid", "direct_source", "rating")}
    return {"info": info, "movie_data": movie_data}


def player_api(req, now):
    cat = catalog()
    acct = find_account(cat, req.param("username"), req.param("password"))
    if acct is None:
        return _json({"user_info": {"auth": 0}})
    action, base = req.param("action"), base_url(req)
    if not action:
        return _json({"user_info": user_info(acct, now), "server_info": server_info(req, now)})
    live, vod, ser = cat["live"], cat["vod"], cat["series"]
    lists = {
        "get_live_categories": lambda: categories(live),
        "get_vod_categories": lambda: categories(vod),
        "get_series_categories": lambda: categories(ser),
        "get_live_streams": lambda: filtered([live_row(base, s, i + 1, now) for i, s in enumerate(live["streams"])],
                                             live["streams"], req.param("category_id")),
        "get_vod_streams": lambda: filtered([vod_row(base, s, i + 1, now) for i, s in enumerate(vod["streams"])],
                                            vod["streams"], req.param("category_id")),
        "get_series": lambda: filtered([series_row(base, s, i + 1, now) for i, s in enumerate(ser["items"])],
                                       ser["items"], req.param("category_id")),
    }
    if action in lists:
        return _json(lists[action]() if is_active(acct, now) else [])
    if not is_active(acct, now):
        return _json({"user_info": user_info(acct, now)})
    if action == "get_series_info":
        return _json(series_info(base, cat, str(req.param("series_id")), now))
    if action == "get_vod_info":
        return _json(vod_info(base, cat, str(req.param("vod_id")), now))
    return _json({"user_info": user_info(acct, now), "error": "unknown action"}, 400)


# ---- M3U ----------------------------------------------------------------------------------------

def extinf(plus, tvg_id, name, logo, group):
    if not plus:
        return "#EXTINF:-1,%s" % name
    return '#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s" group-title="%s",%s' % (tvg_id, name, logo, group, name)


def playlist(req, now):
    cat = catalog()
    acct = find_account(cat, req.param("username"), req.param("password"))
    if acct is None:
        return _response(401, b"", "text/plain")
    if not is_active(acct, now):
        return _response(403, b"", "text/plain")
    base, plus = base_url(req), req.param("type", "m3u_plus") != "m3u"
    groups = {k: {c["id"]: c["name"] for c in cat[k]["categories"]} for k in ("live", "vod", "series")}
    lines = ["#EXTM3U"]
    for s in cat["live"]["streams"]:
        lines += [extinf(plus, s["epg_id"], s["name"], image_url(base, s["icon"]), groups["live"][s["category"]]),
                  stream_url(base, "live", acct, s["id"], s["container"])]
    for s in cat["vod"]["streams"]:
        lines += [extinf(plus, "", s["name"], image_url(base, s["icon"]), groups["vod"][s["category"]]),
                  stream_url(base, "movie", acct, s["id"], s["container"])]
    for s in cat["series"]["items"]:
        for season in s["seasons"]:
            for i, ep in enumerate(season["episodes"]):
                name = "%s S%02d E%02d" % (s["name"], season["season"], i + 1)
                lines += [extinf(plus, "", name, image_url(base, s["icon"]), groups["series"][s["category"]]),
                          stream_url(base, "series", acct, ep["id"], "mp4")]
    headers = {"Content-Disposition": 'attachment; filename="playlist_%s.m3u"' % acct["username"]}
    return _response(200, ("\n".join(lines) + "\n").encode("utf-8"), "audio/x-mpegurl; charset=utf-8", headers)


# ---- files --------------------------------------------------------------------------------------

def ranged(req, data, content_type):
    """The whole body (200) or one Range of it (206), or 416 when the range starts past the end."""
    size = len(data)
    headers = {"Accept-Ranges": "bytes"}
    m = re.fullmatch(r"bytes=(\d*)-(\d*)", (req.headers.get("Range") or "").strip())
    if not m or not (m.group(1) or m.group(2)):
        return _response(200, data, content_type, headers)
    if m.group(1):
        start = int(m.group(1))
        end = min(int(m.group(2)), size - 1) if m.group(2) else size - 1
    else:
        start, end = max(size - int(m.group(2)), 0), size - 1
    if start >= size or end < start:
        headers["Content-Range"] = "bytes */%d" % size
        return _response(416, b"", content_type, headers)
    headers["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
    return _response(206, data[start:end + 1], content_type, headers)


def stream(req, kind, user, password, name, now):
    cat = catalog()
    acct = find_account(cat, unquote(user), unquote(password))
    if acct is None:
        return _response(401, b"Invalid credentials", "text/plain")
    if not is_active(acct, now):
        return _response(403, b"Account expired", "text/plain")
    sid, _, ext = name.partition(".")
    if kind == "live":
        item = next((s for s in cat["live"]["streams"] if str(s["id"]) == sid), None)
        container = item and item["container"]
        ok = item is not None and ext in ("", container)
    elif kind == "movie":
        item = next((s for s in cat["vod"]["streams"] if str(s["id"]) == sid), None)
        container = item and item["container"]
        ok = item is not None and ext == container
    else:
        ids = {str(e["id"]) for s in cat["series"]["items"] for se in s["seasons"] for e in se["episodes"]}
        container, ok = "mp4", sid in ids and ext == "mp4"
    if not ok or container not in cat["media"]:
        return _response(404, b"Stream not found", "text/plain")
    return ranged(req, media_bytes(cat["media"][container]), CONTENT_TYPES.get(container, "application/octet-stream"))


def png(name, width=120, height=180):
    """A solid PNG whose colour comes from the name."""
    r, g, b = hashlib.sha256(name.encode("utf-8")).digest()[:3]
    raw = b"".join(b"\x00" + bytes((r, g, b)) * width for _ in range(height))

    def chunk(kind, payload):
        return struct.pack(">I", len(payload)) + kind + payload + struct.pack(">I", zlib.crc32(kind + payload))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def image(req, name):
    name = unquote(name)
    if name not in image_names(catalog()):
        return _response(404, b"No such image", "text/plain")
    wide = name.endswith("-wide")
    return ranged(req, png(name, 320 if wide else 120, 180), "image/png")


def speed_down(req):
    try:
        n = int(req.query.get("bytes", ""))
    except ValueError:
        return _response(400, b"bytes must be an integer", "text/plain")
    if not 0 <= n <= 100_000_000:
        return _response(400, b"bytes out of range", "text/plain")
    return _response(200, bytes(n), "application/octet-stream", {"Cache-Control": "no-store"})


def speed_file(req):
    if _cache["ovh"] is None:
        block = hashlib.sha256(b"10Mb.dat").digest() * 32  # 1 KiB
        _cache["ovh"] = block * (10 * 1024)  # 10 MiB
    return ranged(req, _cache["ovh"], "application/octet-stream")


STREAM_PATH = re.compile(r"/(live|movie|series)/([^/]+)/([^/]+)/([^/]+)")


def handle(req):
    if req.method not in ("GET", "HEAD", "POST"):
        return None
    now = int(time.time())
    path = req.path
    if path == "/player_api.php":
        return player_api(req, now)
    if path == "/get.php":
        return playlist(req, now)
    if path == "/__down":
        return speed_down(req)
    if path == "/files/10Mb.dat":
        return speed_file(req)
    m = re.fullmatch(r"/images/([^/]+)\.png", path)
    if m:
        return image(req, m.group(1))
    m = STREAM_PATH.fullmatch(path)
    if m:
        return stream(req, *m.groups(), now)
    return None

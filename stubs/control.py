"""Stand-in for the app's control server (not the real service), for tests and local runs.

It speaks the wire format the kept client uses (the notes' option A, the "v1" API): GET with a
query or POST with a form, device_id + device_key on every call, the /v1/... paths named in
ui/data/AppConfig.kt, whatever the host. Every reply is one JSON object computed from the request
and the state held in memory: registered devices, the activation an operator gave each one
(source(s) and expiry), pending maintenance commands, remote UI config, messages (with a
generation), cloud profiles/rows/preferences and received issue reports. Matches and teams come
from stubs/matches.json; artwork is PNGs generated from their names, served under /v1/art/.

The activation check stays in force: a device reads as waiting until an operator activates it
through /_operator/activate, and reads as waiting again once deactivated or past its expiry.
Operator endpoints (no auth; the listener is loopback only), POST form or JSON unless noted:
reset, devices (GET), activate, deactivate, maintenance, config (GET shows it), message,
refuse_reports, reports (GET), cloud (GET), outage (the next `times` requests to a path, on any host, answer 503).
"""
import hashlib, hmac, json, os, re, secrets, struct, time, zlib
from urllib.parse import quote, unquote

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "matches.json")
STATE = {}
CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
FEATURES = ("diagnostics", "report_issue", "server_status", "live_tv", "movies", "series",
            "recently_added", "continue_watching")
MERGED = ("features", "app_update", "runtime", "server_status", "cross_platform_cloud")
MAINTENANCE_ACTIONS = ("refresh_content", "clear_cache", "reset_library", "force_resync", "full_reset")

def now_s():
    return int(time.time())

def now_ms():
    return int(time.time() * 1000)

def reset():  # also /_operator/reset
    STATE.clear()
    STATE.update(devices={}, profiles={}, codes={}, rows={}, prefs={}, messages=[], msg_gen=0,
                 msg_seq=0, config={}, refresh={}, config_updated=now_ms(), reports=[],
                 refuse_reports=False, outages={}, anchor_ms=now_ms() // 60000 * 60000)

reset()


# ---------------------------------------------------------------- helpers

def respond(status, body, content_type="application/json; charset=utf-8", headers=None):
    import server  # imported late: server.py imports this module while it starts
    if not isinstance(body, bytes):
        body = json.dumps(body).encode("utf-8")
    return server.Response(status, body, content_type, headers)

def ok(obj=None):
    return respond(200, dict({"ok": True}, **(obj or {})))

def err(status, message):
    return respond(status, {"ok": False, "error": message})

def truthy(value, default=False):
    if value is None or value == "":
        return default
    return bool(value) if isinstance(value, (bool, int, float)) else str(value).strip().lower() in (
        "1", "true", "yes", "on", "enabled")

def to_int(value, default=0):
    try:
        return int(float(str(value).strip()))
    except (TypeError, ValueError):
        return default

def maybe_json(value):
    """Form values carrying JSON (objects, arrays, booleans, numbers) are decoded; text stays text."""
    try:
        return json.loads(value) if isinstance(value, str) else value
    except ValueError:
        return value

def body_dict(req):
    if isinstance(req.json, dict):
        return dict(req.json)
    return {k: maybe_json(v) for k, v in dict(req.query, **req.form).items()}

def text(req, name):
    return str(req.param(name)).strip()

def lang_of(req):  # the client sends only "ar" or "en"
    return "ar" if str(req.param("language", req.param("lang"))).lower() == "ar" else "en"

def next_generation(previous):
    """Generations only grow, also across a reset (they are seeded from the clock), so a device
    that kept the number it last handled never takes a new command or message set for an old one."""
    return max(previous + 1, now_s())

def art_url(req, kind, name):
    host = req.headers.get("Host") or req.host or "api.media-portal.example"
    return "https://%s/v1/art/%s/%s.png" % (host, kind, quote(name.strip().lower(), safe=""))

def load_data():
    with open(DATA_FILE, encoding="utf-8") as f:
        return json.load(f)

def activation_state(dev):
    act = dev.get("activation")
    if not act:
        return "waiting"
    return "expired" if act["expires_at"] and act["expires_at"] <= now_s() else "active"

def device_from(req, active=False):
    """(device, None) when device_id is registered and device_key matches it, else (None, error)."""
    device_id, key = text(req, "device_id"), text(req, "device_key")
    if not device_id or not key:
        return None, err(400, "device_id and device_key are required")
    dev = STATE["devices"].get(device_id)
    if dev is None:
        return None, err(404, "Device not found")
    if not hmac.compare_digest(key, dev["device_key"]):
        return None, err(403, "Invalid device key")
    dev["last_seen"] = now_s()
    if active and activation_state(dev) != "active":
        return None, err(403, "Device is not activated")
    return dev, None


# ---------------------------------------------------------------- devices

def register(req):
    device_id, key = text(req, "device_id"), text(req, "device_key")
    if not device_id or not key or len(device_id) > 64 or len(key) > 128:
        return err(400, "device_id and device_key are required")
    proof = text(req, "recovery_proof").lower()
    proof = proof if re.fullmatch(r"[0-9a-f]{64}", proof) else ""
    dev = STATE["devices"].get(device_id)
    if dev is not None and not hmac.compare_digest(key, dev["device_key"]):
        # A new key is taken only from a holder of the old key or of the bound recovery proof.
        previous = text(req, "previous_device_key")
        if not ((previous and hmac.compare_digest(previous, dev["device_key"]))
                or (proof and hmac.compare_digest(proof, dev.get("recovery_proof") or ""))):
            return err(403, "Device key mismatch")
        dev["device_key"] = key
    if dev is None:
        dev = STATE["devices"][device_id] = {
            "device_id": device_id, "device_key": key, "registered_at": now_s(), "activation": None,
            "maintenance": None, "maintenance_generation": 0, "acks": [], "profile": None,
            "recovery_proof": proof}
    dev.update(platform=text(req, "platform"), app_version=text(req, "app_version"),
               identity_proof=text(req, "identity_proof"), last_seen=now_s())
    dev["recovery_proof"] = dev["recovery_proof"] or proof
    bound = bool(proof) and dev["recovery_proof"] == proof
    return ok({"device_id": device_id, "recovery_bound": bound,
               "activated": activation_state(dev) == "active"})

def status(req, dev):
    state, act = activation_state(dev), dev.get("activation") or {}
    if state != "active":
        reply = {"device_id": dev["device_id"], "activated": False, "status": state}
        if state == "expired":
            reply.update(expired=True, expires_at=act["expires_at"])
        return ok(reply)
    expiry = act["expires_at"]
    sources = [{k: v for k, v in s.items() if v not in (None, "")} for s in act["sources"]]
    subscription = {"name": act["sources"][0]["name"], "activated_at": act["activated_at"]}
    reply = {"device_id": dev["device_id"], "activated": True, "status": "active", "source": sources[0],
             "sources": sources, "subscription": subscription, "content_refresh": dict(STATE["refresh"])}
    if expiry:
        reply["expires_at"] = subscription["expires_at"] = expiry
        subscription["days_remaining"] = max(0, -(-(expiry - now_s()) // 86400))
    if dev["maintenance"]:
        reply["maintenance"] = dev["maintenance"]
    return ok(reply)

def maintenance_ack(req, dev):
    generation, action = to_int(req.param("generation")), text(req, "action").lower()
    pending = dev["maintenance"]
    if generation <= 0 or generation > dev["maintenance_generation"]:
        return err(404, "No such maintenance command")
    if not pending or generation != pending["generation"]:  # acknowledged before, or superseded
        return ok({"generation": generation, "pending": bool(pending)})
    dev["maintenance"] = None
    dev["acks"].append({"generation": generation, "action": action, "acked_at": now_ms()})
    return ok({"generation": generation, "action": action})


# ---------------------------------------------------------------- UI config, messages

def localized_messages(lang):
    ar = lang == "ar"
    return [{"id": m["id"], "title": (ar and m.get("title_ar")) or m.get("title", ""),
             "message": (ar and m.get("message_ar")) or m["message"], "tone": m.get("tone", "info"),
             "show_on_home": m["show_on_home"]} for m in STATE["messages"]]

def ui_config_view():
    cfg = {"features": {name: True for name in FEATURES}, "show_matches": True,
           "show_sports_shortcut": True, "app_update": {"enabled": False},
           "cross_platform_cloud": {"enabled": False}, "maintenance_mode": False}
    for key, value in STATE["config"].items():
        merge = key in MERGED and isinstance(value, dict) and isinstance(cfg.get(key), dict)
        cfg[key] = dict(cfg[key], **value) if merge else value
    box = dict(cfg["server_status"]) if isinstance(cfg.get("server_status"), dict) else {}
    in_maintenance = truthy(cfg["maintenance_mode"])
    box.setdefault("health", "maintenance" if in_maintenance else "operational")
    box.setdefault("title", "Server Status")
    box.setdefault("message", str(cfg.get("maintenance_message", "")) if in_maintenance else "")
    box["updated_at"] = STATE["config_updated"]
    cfg["server_status"] = box
    if STATE["refresh"]:
        cfg["content_refresh"] = dict(STATE["refresh"])
    return cfg

def ui_config(req, dev):
    # server_status sits inside "config" only: at the root, parseAnnouncements would turn it into
    # a banner whenever there is no announcement.
    lang = lang_of(req)
    return ok({"language": lang, "generated_at": now_ms(), "announcements": localized_messages(lang),
               "matches": build_matches(req, 0), "config": ui_config_view()})

def message_feed(req, dev):
    seen = max(0, to_int(req.param("generation")))
    reply = {"generation": STATE["msg_gen"], "changed": seen != STATE["msg_gen"]}
    if reply["changed"]:
        reply["announcements"] = localized_messages(lang_of(req))
    return ok(reply)


# ---------------------------------------------------------------- sports, artwork, metadata

def build_matches(req, tz_minutes):
    """Matches from the data file that start between yesterday and tomorrow in the device's local
    time. Offsets count from the stand-in's (re)start, so matches go live and end as time passes;
    status and score come from the minutes played."""
    data, now, day = load_data(), now_ms(), 86400000
    teams = {k.lower(): v for k, v in data.get("teams", {}).items()}
    length = data.get("match_length_minutes", 110)
    midnight = (now + tz_minutes * 60000) // day * day - tz_minutes * 60000
    out = []
    for m in data.get("matches", []):
        start = STATE["anchor_ms"] + int(m.get("offset_minutes", 0)) * 60000
        if not midnight - day <= start < midnight + 2 * day:
            continue
        minute = (now - start) // 60000
        item = {"id": m["id"], "sport": m.get("sport", "Football"), "home_name": m["home"],
                "away_name": m["away"], "competition_name": m.get("competition", "Match"),
                "start_epoch_ms": start,
                "status": "UPCOMING" if minute < 0 else "LIVE" if minute < length else "FT"}
        if m.get("league_id"):
            item["league_id"] = m["league_id"]
        if minute >= 0:
            played = min(minute, 90)
            goals = [side for at, side in m.get("goals", []) if at <= played]
            item.update(score="%d - %d" % (goals.count("home"), goals.count("away")), minute=played)
        for side in ("home", "away"):
            if teams.get(m[side].lower(), {}).get("badge"):
                item[side + "_logo"] = art_url(req, "badge", m[side])
        item["competition_logo"] = art_url(req, "logo", item["competition_name"])
        out.append(item)
    return sorted(out, key=lambda x: x["start_epoch_ms"])

def sports_feed(req, dev):
    tz = max(-840, min(840, to_int(req.param("tz_offset_minutes"))))
    enabled = truthy(ui_config_view()["show_matches"], True)
    return ok({"enabled": enabled, "tz_offset_minutes": tz, "generated_at": now_ms(),
               "date": time.strftime("%Y-%m-%d", time.gmtime(now_s() + tz * 60)),
               "matches": build_matches(req, tz) if enabled else []})

def team_artwork(req, dev):
    name = " ".join(str(req.param("name")).split())
    if not name:
        return err(400, "name is required")
    teams = {k.lower(): (k, v) for k, v in load_data().get("teams", {}).items()}
    name, info = teams.get(name.lower(), (name, {}))
    return ok({"enabled": truthy(ui_config_view()["show_matches"], True),
               "data": {"name": name, "badge": art_url(req, "badge", name),
                        "banner": art_url(req, "banner", name), "league": info.get("league", "")}})

GENRES = [("Drama", "دراما"), ("Comedy", "كوميديا"), ("Action", "أكشن"), ("Thriller", "إثارة"),
          ("Family", "عائلي"), ("Adventure", "مغامرة"), ("Crime", "جريمة"), ("Documentary", "وثائقي")]
PEOPLE = [("Omar Haddad", "عمر حداد"), ("Lina Saleh", "لينا صالح"), ("Karim Nasser", "كريم ناصر"),
          ("Maya Khoury", "مايا خوري"), ("Yousef Amin", "يوسف أمين"), ("Sara Fares", "سارة فارس"),
          ("Adam Rahal", "آدم رحال"), ("Nour Aziz", "نور عزيز")]
ROLES = [("Lead", "بطولة"), ("Co-star", "بطولة مشتركة"), ("Director", "إخراج")]
KINDS = {"movie": ("film", "فيلم"), "series": ("series", "مسلسل"), "channel": ("channel", "قناة")}

def media_metadata(req, dev):
    """Metadata derived from the title: the same title and type always give the same answer."""
    raw, kind, lang = text(req, "title"), text(req, "type").lower() or "movie", lang_of(req)
    if not raw or kind not in KINDS:
        return err(400, "title and type (movie, series or channel) are required")
    found = re.search(r"[\[(]((?:19|20)\d\d)[\])]", raw)
    title = " ".join(re.sub(r"[\[(][^\])]*[\])]", " ", raw).replace("|", " ").split()) or raw
    h = hashlib.sha256(("%s|%s" % (kind, title.lower())).encode("utf-8")).digest()
    data = {"title": title, "type": kind, "language": lang,
            "poster": art_url(req, "poster", kind + "-" + title),
            "backdrop": art_url(req, "backdrop", kind + "-" + title)}
    if kind == "channel":
        data["overview"] = "%s: %s" % (title, "بث مباشر" if lang == "ar" else "live channel.")
        return ok({"enabled": True, "data": data})
    year = to_int(req.param("year")) or (int(found.group(1)) if found else 1985 + h[0] % 40)
    genres = [GENRES[h[2] % 8], GENRES[(h[2] + 1 + h[3] % 6) % 8]]
    if lang == "ar":
        overview = "%s (%d): %s من نوع %s و%s." % (title, year, KINDS[kind][1], genres[0][1], genres[1][1])
    else:
        overview = "%s (%d): %s %s with a touch of %s." % (
            title, year, genres[0][0], KINDS[kind][0], genres[1][0].lower())
    cast = [{"name_en": PEOPLE[(h[4] + 3 * i) % 8][0], "name_ar": PEOPLE[(h[4] + 3 * i) % 8][1],
             "role_en": role[0], "role_ar": role[1], "photo": art_url(req, "person", PEOPLE[(h[4] + 3 * i) % 8][0])}
            for i, role in enumerate(ROLES)]
    data.update(year=year, rating=round(5.0 + h[1] % 45 / 10.0, 1), overview=overview, cast=cast,
                genres=[{"name_en": en, "name_ar": ar} for en, ar in genres])
    return ok({"enabled": True, "data": data})

ART_SIZES = {"poster": (120, 180), "backdrop": (192, 108), "banner": (192, 64), "badge": (96, 96),
             "logo": (96, 96), "person": (96, 96)}

def artwork(kind, name):
    """A two-tone PNG whose colours come from the name it stands for."""
    if kind not in ART_SIZES or not name.endswith(".png"):
        return err(404, "No such image")
    (w, h), d = ART_SIZES[kind], hashlib.sha256((kind + "|" + unquote(name[:-4])).encode("utf-8")).digest()
    raw = b"".join(b"\x00" + b"".join(d[0:3] if x + y < (w + h) // 2 else d[3:6] for x in range(w))
                   for y in range(h))

    def chunk(tag, payload):
        return struct.pack(">I", len(payload)) + tag + payload + struct.pack(">I", zlib.crc32(tag + payload))
    png = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
           + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
    return respond(200, png, "image/png", {"Cache-Control": "max-age=86400"})


# ---------------------------------------------------------------- issue reports

REPORT_FIELDS = ("issue", "details", "diagnostics", "app_version", "media_id", "content_type",
                 "content_title", "series_title", "season", "episode", "episode_title")

def issue_report(req, dev):
    if STATE["refuse_reports"]:
        return err(503, "Issue reports are not being accepted right now")
    report = {k: str(req.param(k)) for k in REPORT_FIELDS}
    if not report["issue"].strip():
        return err(400, "issue is required")
    report.update(id="r%d" % (len(STATE["reports"]) + 1), device_id=dev["device_id"],
                  path=req.path, received_at=now_ms())
    STATE["reports"].append(report)
    return ok({"report_id": report["id"], "received_at": report["received_at"]})


# ---------------------------------------------------------------- cloud

def profile_of(dev):
    return STATE["profiles"].get(dev["profile"] or "")

def profile_reply(dev):
    prof = profile_of(dev)
    return {"linked": prof is not None, "profile_id": prof["id"] if prof else "",
            "device_count": len(prof["devices"]) if prof else 0}

def leave_profile(dev):
    """Unlinks the device; a profile left without devices is dropped with its rows and codes."""
    prof, dev["profile"] = profile_of(dev), None
    if prof is None:
        return
    prof["devices"].remove(dev["device_id"])
    if not prof["devices"]:
        del STATE["profiles"][prof["id"]]
        STATE["rows"].pop(prof["id"], None)
        for table in (STATE["prefs"], STATE["codes"]):
            for k in [k for k, v in table.items() if prof["id"] in (k[0], v.get("profile"))]:
                del table[k]

def cloud_profile(req, dev):
    if req.method == "GET":
        return ok(profile_reply(dev))
    action = text(req, "action").lower()
    if action == "create_code":
        prof = profile_of(dev)
        if prof is None:
            pid = "cp-" + secrets.token_hex(6)
            prof = STATE["profiles"][pid] = {"id": pid, "devices": [dev["device_id"]], "created_at": now_ms()}
            dev["profile"] = pid
        for old in [c for c, v in STATE["codes"].items() if v["profile"] == prof["id"]]:
            del STATE["codes"][old]
        code = "".join(secrets.choice(CODE_ALPHABET) for _ in range(8))
        STATE["codes"][code] = {"profile": prof["id"], "expires_at": now_s() + 600, "by": dev["device_id"]}
        return ok(dict(profile_reply(dev), code=code, expires_at=STATE["codes"][code]["expires_at"]))
    if action == "join":
        code = text(req, "code").upper()
        entry = STATE["codes"].get(code)
        if entry is None or entry["expires_at"] <= now_s():
            STATE["codes"].pop(code, None)
            return err(404, "Invalid or expired link code")
        if dev["profile"] != entry["profile"]:
            leave_profile(dev)
            STATE["profiles"][entry["profile"]]["devices"].append(dev["device_id"])
            dev["profile"] = entry["profile"]
        return ok(profile_reply(dev))
    if action == "unlink":
        leave_profile(dev)
        return ok(profile_reply(dev))
    return err(400, "action must be create_code, join or unlink")

def clean_row(d):
    key, kind = str(d.get("content_key", "")).strip(), str(d.get("kind", "")).strip().lower()
    duration = to_int(d.get("duration_ms"))
    if not key or kind not in ("movie", "episode") or duration <= 0:
        return None
    row = {"content_key": key, "kind": kind, "duration_ms": duration,
           "position_ms": max(0, min(duration, to_int(d.get("position_ms")))),
           "updated_at_ms": to_int(d.get("updated_at_ms")) or now_ms()}
    row.update({k: str(d.get(k, "")) for k in ("title", "series_title", "media_id", "parent_media_id")})
    row.update({k: to_int(d[k]) for k in ("year", "season", "episode") if str(d.get(k, "")).strip()})
    return row

def cloud_state(req, dev):
    prof = profile_of(dev)
    if prof is None:
        return err(409, "Device is not linked to a cloud profile")
    table = STATE["rows"].setdefault(prof["id"], {})
    if req.method == "GET":
        rows = sorted(table.values(), key=lambda r: -r["updated_at_ms"])
        key, prefix = text(req, "content_key"), text(req, "series_prefix")
        if key or prefix:
            rows = [r for r in rows if (r["content_key"] == key if key else r["content_key"].startswith(prefix))]
        limit = to_int(req.param("limit"))
        return ok({"profile_id": prof["id"], "items": rows[:limit] if limit > 0 else rows})
    if req.param("batch_json", None) is not None:
        batch = maybe_json(req.param("batch_json"))
        if not isinstance(batch, list):
            return err(400, "batch_json must be a JSON array")
        rows = [r for r in (clean_row(x) for x in batch[:200] if isinstance(x, dict)) if r]
        rejected = len(batch) - len(rows)
    else:
        rows, rejected = [clean_row(body_dict(req))], 0
        if rows[0] is None:
            return err(400, "content_key, kind (movie|episode) and duration_ms > 0 are required")
    fresh = [r for r in rows if r["updated_at_ms"] >= table.get(r["content_key"], {}).get("updated_at_ms", 0)]
    table.update((r["content_key"], r) for r in fresh)  # last writer wins, by updated_at_ms
    return ok({"profile_id": prof["id"], "stored": len(fresh), "stale": len(rows) - len(fresh),
               "rejected": rejected})

def cloud_preferences(req, dev):
    slot, group = text(req, "profile_slot"), text(req, "service_group")
    if not slot or not group:
        return err(400, "profile_slot and service_group are required")
    prof = profile_of(dev)
    if prof is None:
        if req.method == "GET":
            return ok({"linked": False, "profile_slot": slot, "service_group": group})
        return err(409, "Device is not linked to a cloud profile")
    empty = {"live_category_order": [], "updated_at_ms": 0, "recent_channels": [], "recent_channels_updated_at_ms": 0}
    if req.method == "GET":
        prefs = STATE["prefs"].get((prof["id"], slot, group), empty)
        return ok(dict(prefs, linked=True, profile_id=prof["id"], profile_slot=slot, service_group=group))
    prefs = STATE["prefs"].setdefault((prof["id"], slot, group), empty)
    applied = {}
    for field, stamp_field, limit in (("live_category_order", "updated_at_ms", 250),
                                      ("recent_channels", "recent_channels_updated_at_ms", 40)):
        if req.param(field, None) is None:
            continue
        items = maybe_json(req.param(field))
        if not isinstance(items, list):
            return err(400, field + " must be a JSON array")
        stamp = to_int(req.param(stamp_field)) or now_ms()
        applied[field] = stamp >= prefs[stamp_field]  # last writer wins
        if not applied[field]:
            continue
        if field == "live_category_order":
            clean = {str(n).strip(): str(n).strip() for n in items if str(n).strip()}
        else:
            items = [it for it in items if isinstance(it, dict) and str(it.get("media_id", "")).strip()]
            clean = {}
            for it in items:  # the first entry of a media_id wins
                clean.setdefault(str(it["media_id"]).strip(), {"media_id": str(it["media_id"]).strip(),
                                                               "title": str(it.get("title", ""))})
        prefs.update({field: list(clean.values())[:limit], stamp_field: stamp})
    if not applied:
        return err(400, "live_category_order or recent_channels is required")
    return ok({"applied": applied, "profile_slot": slot, "service_group": group})


# ---------------------------------------------------------------- operator

def op_source(d):
    kind = str(d.get("type", "")).strip().lower()
    src = {"type": kind, "name": str(d.get("name") or d.get("profile") or d.get("subscription") or ""),
           "expires_at": to_int(d.get("expires_at")) or None}
    if kind == "m3u":
        src["url"] = str(d.get("m3u_url") or d.get("url") or "").strip()
        return src if src["url"] else None
    if kind == "xtream":
        src.update({k: str(d.get(k) or "").strip() for k in ("base_url", "username", "password")})
        return src if src["base_url"] and src["username"] and src["password"] else None
    return None

def op_activate(body, dev):
    """The main source from the top-level fields (type, m3u_url | base_url/username/password,
    name), further subscriptions from `profiles` (a JSON array of the same), expiry expires_at."""
    extra = body.get("profiles") or []
    if not isinstance(extra, list):
        return err(400, "profiles must be a JSON array")
    main = [dict(body, expires_at=None)] if body.get("type") else []
    sources = [op_source(s) if isinstance(s, dict) else None for s in main + extra]
    if not sources or None in sources:
        return err(400, "each source needs type=m3u with m3u_url, or type=xtream with base_url, username, password")
    dev["activation"] = {"sources": sources, "expires_at": to_int(body.get("expires_at")) or None,
                         "activated_at": now_s()}
    return ok({"device_id": dev["device_id"], "status": activation_state(dev), "activation": dev["activation"]})

def op_deactivate(body, dev):
    dev["activation"] = None
    return ok({"device_id": dev["device_id"], "status": activation_state(dev)})

def op_maintenance(body, dev):
    action = str(body.get("action", "")).strip().lower()
    if not action:
        return err(400, "action is required: " + ", ".join(MAINTENANCE_ACTIONS))
    generation = to_int(body.get("generation")) or next_generation(dev["maintenance_generation"])
    if generation <= dev["maintenance_generation"]:
        return err(409, "generation must be above %d" % dev["maintenance_generation"])
    dev["maintenance_generation"] = generation
    dev["maintenance"] = {"generation": generation, "action": action,
                          "requested_at": to_int(body.get("requested_at")) or now_ms()}
    return ok({"device_id": dev["device_id"], "maintenance": dev["maintenance"]})

def add_message(item):
    if not isinstance(item, dict):
        item = {"message": str(item)}
    if not str(item.get("message", "")).strip():
        return None
    STATE["msg_seq"] += 1
    msg = {k: str(item[k]) for k in ("title", "message", "tone", "title_ar", "message_ar") if item.get(k)}
    msg.update(id=str(item.get("id") or "msg-%d" % STATE["msg_seq"]), created_at=now_ms(),
               show_on_home=truthy(item.get("show_on_home"), True))
    STATE["messages"] = [m for m in STATE["messages"] if m["id"] != msg["id"]] + [msg]
    return msg

def op_message(body):
    if truthy(body.get("clear")):
        STATE["messages"] = []
    elif body.get("delete"):
        kept = [m for m in STATE["messages"] if m["id"] != str(body["delete"])]
        if len(kept) == len(STATE["messages"]):
            return err(404, "No such message")
        STATE["messages"] = kept
    elif add_message(body) is None:
        return err(400, "message is required (or delete=<id>, or clear=1)")
    STATE["msg_gen"] = next_generation(STATE["msg_gen"])
    return ok({"generation": STATE["msg_gen"], "messages": STATE["messages"]})

def op_config(body):
    """Sets remote UI config fields (a null value removes one). `announcements` replaces the
    messages (and moves the message generation); `content_refresh` updates the refresh policy."""
    for key, value in body.items():
        if key in ("announcements", "messages"):
            STATE["messages"] = []
            for item in value if isinstance(value, list) else [value]:
                add_message(item)
            STATE["msg_gen"] = next_generation(STATE["msg_gen"])
        elif key in ("content_refresh", "refresh_policy") and isinstance(value, dict):
            STATE["refresh"].update(value)
        elif value is None:
            STATE["config"].pop(key, None)
        elif key in MERGED and isinstance(value, dict) and isinstance(STATE["config"].get(key), dict):
            STATE["config"][key].update(value)
        else:
            STATE["config"][key] = value
    STATE["config_updated"] = now_ms()
    return ok({"config": ui_config_view(), "announcements": localized_messages("en")})

def op_outage(body):
    path = str(body.get("path", "")).rstrip("/")
    STATE["outages"][path] = max(0, to_int(body.get("times"), 1))
    return ok({"path": path, "times": STATE["outages"][path]})

def op_refuse_reports(body):
    STATE["refuse_reports"] = truthy(next((body[k] for k in ("state", "on", "refuse") if k in body), "on"))
    return ok({"refusing": STATE["refuse_reports"]})

OPERATOR_VIEWS = {
    "devices": lambda: {"devices": [dict({k: v for k, v in d.items() if k not in ("identity_proof", "recovery_proof")},
                                         status=activation_state(d), cloud=profile_reply(d))
                                    for d in STATE["devices"].values()]},
    "reports": lambda: {"reports": STATE["reports"], "refusing": STATE["refuse_reports"]},
    "config": lambda: {"config": ui_config_view(), "messages": STATE["messages"], "generation": STATE["msg_gen"]},
    "cloud": lambda: {"profiles": list(STATE["profiles"].values()), "codes": STATE["codes"], "rows": STATE["rows"],
                      "preferences": [dict(v, profile_id=k[0], profile_slot=k[1], service_group=k[2])
                                      for k, v in STATE["prefs"].items()]},
}
OPERATOR_ACTIONS = {"activate": op_activate, "deactivate": op_deactivate, "maintenance": op_maintenance,
                    "message": op_message, "config": op_config,
                    "refuse_reports": op_refuse_reports, "outage": op_outage, "reset": lambda body: reset() or ok({"reset": True})}
DEVICE_ACTIONS = (op_activate, op_deactivate, op_maintenance)

def operator(req, name):
    if req.method == "GET":
        return ok(OPERATOR_VIEWS[name]()) if name in OPERATOR_VIEWS else err(405, "POST only")
    action, body = OPERATOR_ACTIONS.get(name), body_dict(req)
    if action is None:
        return err(405, "GET only") if name in OPERATOR_VIEWS else err(404, "No such operator endpoint")
    if action in DEVICE_ACTIONS:
        dev = STATE["devices"].get(str(body.get("device_id", "")).strip())
        return action(body, dev) if dev else err(404, "Device not found")
    return action(body)


# ---------------------------------------------------------------- routing

# path: (methods, handler, gate). Gate None: no device check; "device": a registered device with its
# key; "active": that, and activated by the operator.
ROUTES = {
    "/v1/devices/register.php": ("POST", register, None),
    "/v1/devices/status.php": ("GET", status, "device"),
    "/v1/devices/maintenance/ack.php": ("POST", maintenance_ack, "device"),
    "/v1/config/ui": ("GET", ui_config, "device"),
    "/v1/config/ui.php": ("GET", ui_config, "device"),
    "/v1/messages/feed.php": ("GET", message_feed, "active"),
    "/v1/sports/feed.php": ("GET", sports_feed, "active"),
    "/v1/sports/team": ("GET", team_artwork, "active"),
    "/v1/metadata/media": ("GET", media_metadata, "active"),
    "/v1/reports/issue": ("POST", issue_report, "device"),
    "/v1/reports/issue.php": ("POST", issue_report, "device"),
    "/v1/cloud/profile.php": ("GET POST", cloud_profile, "device"),
    "/v1/cloud/state.php": ("GET POST", cloud_state, "device"),
    "/v1/cloud/preferences.php": ("GET POST", cloud_preferences, "device"),
}

def handle(req):
    path = req.path.rstrip("/") or "/"
    if path.startswith(("/_operator/", "/v1/")) and req.method == "HEAD":
        req.method = "GET"  # the server leaves the body out of a HEAD reply
    if path.startswith("/_operator/"):
        return operator(req, path[len("/_operator/"):])
    if path.startswith("/v1/art/"):
        parts = path.split("/")
        return artwork(parts[3], parts[4]) if len(parts) == 5 else err(404, "No such image")
    if STATE["outages"].get(path):
        STATE["outages"][path] -= 1
        return err(503, "Service temporarily unavailable")
    route = ROUTES.get(path)
    if route is None:
        return None
    methods, handler, gate = route
    if req.method not in methods.split():
        return err(405, "Method not allowed")
    if gate is None:
        return handler(req)
    dev, bad = device_from(req, active=gate == "active")
    return bad or handler(req, dev)

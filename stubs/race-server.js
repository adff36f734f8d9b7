// Stand-in for the Track That Race server, which can't be had here: a small working server with
// in-memory state for what the watch app calls. Run: node stubs/race-server.js [PORT] (0 picks a
// free port; the first line printed names it). The /pair/ and /admin/ requests stand in for the
// phone, the web and Apple or Google sign-in, and for race control.
const http = require('http');
const crypto = require('crypto');

const codes = new Map();   // device code -> {userCode, user, denied}
const tokens = new Map();  // token -> user
const races = [];          // {id, name, start (ms), buoys [{label, lat, lon}], entries Map user -> entry, alerts}
let alertIds = 0;

const iso = ms => new Date(ms).toISOString();
const started = race => race.start <= Date.now();
const slugOf = race => `race-${race.id}`;

function metres(a, b) {
  const rad = Math.PI / 180, dLat = (b.lat - a.lat) * rad, dLon = (b.lon - a.lon) * rad;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(a.lat * rad) * Math.cos(b.lat * rad) * Math.sin(dLon / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(h));
}

function hike(race) {
  const s = Math.max(0, Math.floor((Date.now() - race.start) / 1000));
  const pad = n => String(n).padStart(2, '0');
  return {slug: slugOf(race), started_at: iso(race.start), elapsed: `${Math.floor(s / 3600)}:${pad(Math.floor(s / 60) % 60)}:${pad(s % 60)}`,
    recording_protocol: 1, is_road_trip: false, gps_mode: 'watch'};
}

function nextBuoy(race, entry) {
  const buoy = race.buoys[entry.rounded];
  if (!buoy) return null;
  return {label: buoy.label, distance_m: entry.last ? Math.round(metres(entry.last, buoy)) : null};
}

// Each handler answers [status, body] for (user, body, ...path parts).
const open = {
  'POST /auth/watch/start/': (body, req) => {
    const device = crypto.randomBytes(16).toString('hex');
    const userCode = crypto.randomBytes(3).toString('hex').toUpperCase();
    codes.set(device, {userCode, provider: body.provider});
    return [200, {device_code: device, user_code: userCode, verification_url: `http://${req.headers.host}/pair/`, interval: 2}];
  },
  'POST /auth/watch/poll/': body => {
    const code = codes.get(body.device_code);
    if (!code) return [404, {error: 'Unknown code'}];
    if (code.denied) return [403, {error: 'Code denied'}];
    if (!code.user) return [200, {status: 'pending'}];
    codes.delete(body.device_code);
    const token = crypto.randomBytes(20).toString('hex');
    tokens.set(token, code.user);
    return [200, {token}];
  },
  // {user_code, user} approves a code for that user; {user_code, deny: true} refuses it.
  'POST /pair/': body => {
    const code = [...codes.values()].find(c => c.userCode === body.user_code);
    if (!code) return [404, {error: 'Unknown code'}];
    if (body.deny) code.denied = true; else code.user = String(body.user);
    return [200, {approved: !body.deny}];
  },
  // {name, starts_in (seconds from now), buoys [{label, lat, lon}], entries [{user, number, boat}]}
  'POST /admin/races/': body => {
    const race = {id: races.length + 1, name: body.name || 'Race', start: Date.now() + (body.starts_in || 0) * 1000,
      buoys: body.buoys || [], entries: new Map(), alerts: []};
    for (const e of body.entries || []) race.entries.set(String(e.user), {number: e.number, boat: e.boat, points: [], rounded: 0});
    races.push(race);
    return [201, {id: race.id, hike_slug: slugOf(race)}];
  },
  // {race, title, detail, lat, lng, panic, quiet}: a quiet alert has no id.
  'POST /admin/alerts/': body => {
    const race = races[body.race - 1];
    if (!race) return [404, {error: 'Unknown race'}];
    race.alerts.push({id: body.quiet ? null : ++alertIds, entry: body.entry || 0, panic: !!body.panic, title: body.title || 'Alert',
      detail: body.detail || '', lat: body.lat ?? null, lng: body.lng ?? null, acked: new Set()});
    return [201, {id: body.quiet ? null : alertIds}];
  },
};

const signedIn = {
  'GET /races/': user => [200, {races: races.filter(r => r.entries.has(user)).sort((a, b) => a.start - b.start).map(r => {
    const e = r.entries.get(user);
    return {id: r.id, hike_slug: started(r) ? slugOf(r) : null, name: r.name, starts_at: iso(r.start), entry: {number: e.number, boat: e.boat}};
  })}],
  'GET /races/:id/me/': (user, body, race, entry) => {
    const alert = race.alerts.find(a => a.from !== user && !a.acked.has(user));
    return [200, {next_buoy: nextBuoy(race, entry), alert: alert ? {...alert, acked: undefined, from: undefined} : null}];
  },
  'POST /races/:id/start/': (user, body, race) => {
    if (!started(race)) race.start = Date.now();
    return [200, hike(race)];
  },
  'POST /races/:id/alerts/:aid/ack/': (user, body, race, entry, aid) => {
    const alert = race.alerts.find(a => a.id === Number(aid));
    if (!alert) return [404, {error: 'Unknown alert'}];
    alert.acked.add(user);
    return [200, {acknowledged: true}];
  },
  'GET /hikes/:slug/': (user, body, race) => [200, hike(race)],
  'POST /hikes/:slug/ping/': (user, body, race, entry) => {
    if (entry.finished) return [410, {ended: true, cutoff: Math.floor((entry.finished - race.start) / 1000)}];
    const base = body.base > 0 ? body.base * 1000 : race.start;
    for (const [lat, lon, seconds] of body.points || []) {
      entry.points.push({lat, lon, at: base + seconds * 1000});
      entry.last = {lat, lon};
      const buoy = race.buoys[entry.rounded];
      if (buoy && metres(entry.last, buoy) <= 30) entry.rounded++;
    }
    return [200, {stored: (body.points || []).length, total: entry.points.length, pending: body.pending}];
  },
  'POST /hikes/:slug/finish/': (user, body, race, entry) => {
    if (body.mode !== 'me') return [400, {error: 'Only mode "me" is served'}];
    entry.finished = entry.finished || Date.now();
    entry.share = body.share;
    return [200, {finished: iso(entry.finished)}];
  },
  'POST /hikes/:slug/status/': (user, body, race, entry) => {
    entry.status = body.status;
    return [200, {status: entry.status}];
  },
  'POST /hikes/:slug/trouble/': (user, body, race, entry) => {
    if (body.level !== 'help') return [200, {recorded: true}];
    race.alerts.push({id: ++alertIds, entry: entry.number || 0, panic: true, title: `${entry.boat || user} needs help`,
      detail: body.text || '', lat: entry.last?.lat ?? null, lng: entry.last?.lon ?? null, from: user, acked: new Set()});
    return [201, {alert: alertIds}];
  },
};

function route(method, path, headers, body, req) {
  if (open[`${method} ${path}`]) return open[`${method} ${path}`](body, req);
  const user = tokens.get((headers.authorization || '').replace(/^Token /, ''));
  if (!user) return [401, {error: 'Sign in again'}];
  for (const [key, handler] of Object.entries(signedIn)) {
    const [m, pattern] = key.split(' ');
    const match = new RegExp('^' + pattern.replace(/:\w+/g, '([^/]+)') + '$').exec(path);
    if (m !== method || !match) continue;
    const [, first, second] = match;
    if (!first) return handler(user, body);
    const race = races.find(r => (pattern.startsWith('/hikes/') ? started(r) && slugOf(r) === first : r.id === Number(first)));
    if (!race) return [404, {error: 'Unknown race'}];
    if (!race.entries.has(user)) return [403, {error: 'Not your race'}];
    return handler(user, body, race, race.entries.get(user), second);
  }
  return [404, {error: 'Not found'}];
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', chunk => raw += chunk);
  req.on('end', () => {
    let status, answer;
    try {
      [status, answer] = route(req.method, req.url.split('?')[0], req.headers, raw ? JSON.parse(raw) : {}, req);
    } catch (e) {
      [status, answer] = [400, {error: e.message}];
    }
    res.writeHead(status, {'Content-Type': 'application/json'});
    res.end(JSON.stringify(answer));
  });
});
server.listen(Number(process.argv[2] ?? 8000), 'localhost', () => console.log(`listening on ${server.address().port}`));

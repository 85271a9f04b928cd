// Stand-in for an iPhone app with the SDK (not the real app): a WebSocket server on 127.0.0.1.
// Usage: node iphone-app.mjs <port> <bundleId> <sdkVersion> [frames.jsonl]
// Once the desktop's hello arrives it answers with its own hello, then sends each line of the
// JSON-lines file as one frame. It prints every frame it receives.
import { readFileSync } from 'node:fs';
import { WebSocketServer } from 'ws';

const [port, bundleId, sdkVersion, framesFile] = process.argv.slice(2);
const frames = framesFile
  ? readFileSync(framesFile, 'utf8').split('\n').filter((line) => line.trim() !== '')
  : [];

const server = new WebSocketServer({ host: '127.0.0.1', port: Number(port), path: '/devscenario/interceptor' });
server.on('connection', (socket) => {
  console.log('desktop connected');
  socket.on('message', (data) => {
    const text = data.toString();
    console.log(`received: ${text}`);
    let message;
    try {
      message = JSON.parse(text);
    } catch {
      return;
    }
    if (message.t !== 'hello') return;
    socket.send(JSON.stringify({ t: 'hello', v: 1, bundleId, sdkVersion }));
    for (const frame of frames) socket.send(frame);
  });
  socket.on('close', () => console.log('desktop disconnected'));
});
console.log(`iPhone app stand-in listening on 127.0.0.1:${port}`);

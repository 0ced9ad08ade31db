// Stand-in for the SMTP server that --mail and --javamail send through. The npm package smtp-server speaks
// the protocol (STARTTLS with its own certificate, AUTH PLAIN and LOGIN); this accepts one username and
// password, refuses others with 535, and prints each message it receives.
// Usage: node stubs/smtp.js PORT USERNAME PASSWORD
const { SMTPServer } = require('smtp-server');

const [port, username, password] = process.argv.slice(2);
new SMTPServer({
  authMethods: ['PLAIN', 'LOGIN'],
  onAuth(auth, session, callback) {
    if (auth.username === username && auth.password === password) {
      return callback(null, { user: auth.username });
    }
    console.log(`refused AUTH for ${auth.username}`);
    return callback(Object.assign(new Error('Invalid username or password'), { responseCode: 535 }));
  },
  onData(stream, session, callback) {
    const chunks = [];
    stream.on('data', (chunk) => chunks.push(chunk));
    stream.on('end', () => {
      const to = session.envelope.rcptTo.map((r) => r.address).join(', ');
      console.log(`from ${session.envelope.mailFrom.address} to ${to}, TLS ${session.secure}, user ${session.user}`);
      console.log(Buffer.concat(chunks).toString());
      callback();
    });
  },
}).listen(port, '127.0.0.1', () => console.log(`SMTP stand-in on 127.0.0.1:${port}`));

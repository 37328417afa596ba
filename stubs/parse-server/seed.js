// Stand-in for the app's Parse Server: seed data, loaded through the REST API with the master key
// into a new database (skipped when the Symbyoz_Configuration row exists; it is written last).
// A few rows per class: configuration, categories, countries, translations, HTML texts, FAQ,
// follower price ranges, offer descriptions, packs, coupons, referral codes, the role "public".
const BASE = 'http://127.0.0.1:1337/parse';
const HEADERS = {
  'X-Parse-Application-Id': 'tokotownPro', 'X-Parse-Master-Key': 'tokotownProMaster', 'Content-Type': 'application/json',
};

async function rest(method, path, body) {
  const res = await fetch(BASE + path, { method, headers: HEADERS, body: body && JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${JSON.stringify(json)}`);
  return json;
}
const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const date = (iso) => ({ __type: 'Date', iso });
async function add(className, body) {
  return ptr(className, (await rest('POST', `/classes/${className}`, body)).objectId);
}
const addAll = (className, rows) => Promise.all(rows.map((r) => add(className, r)));

// TranslateTags row with its per-language TranslateCountry / TranslateCountryHTML rows.
async function tag(text, tagName, en, id, html = false) {
  const cls = html ? 'TranslateCountryHTML' : 'TranslateCountry';
  const rows = await addAll(cls, [{ language: 'en', content: en }, { language: 'id', content: id }]);
  return add('TranslateTags', {
    application: 'tokotownPro', text, tag: tagName, english: en, isCountrySpecific: false,
    [html ? 'translateHTML' : 'translate']: rows,
  });
}

// The onboarding pages, translated by their display text (OnBoardingActivity).
const onboarding = [
  ['Boost Your Business', 'Tingkatkan Bisnis Anda'],
  ['Boost your traffic, sales and social media with vetted influencers',
    'Tingkatkan kunjungan, penjualan, dan media sosial Anda bersama influencer terpilih'],
  ['3 Easy Steps', '3 Langkah Mudah'],
  ['Run as many offers as you want straight from TokoTown App',
    'Jalankan penawaran sebanyak yang Anda mau langsung dari Aplikasi TokoTown'],
  ['No Complexity', 'Tanpa Kerumitan'],
  ['All complexity removed Simply exchange product & service for content & media reach',
    'Semua kerumitan dihilangkan. Cukup tukar produk & layanan dengan konten & jangkauan media'],
  ['Amazing Content', 'Konten Luar Biasa'],
  ['Influencers come physically or redeem your offer online to create and publish amazing content that you can re-use',
    'Influencer datang langsung atau menukarkan penawaran Anda secara online untuk membuat dan menerbitkan konten luar biasa yang dapat Anda gunakan kembali'],
  ['Start Your Campaign', 'Mulai Kampanye Anda'],
  ['Monitor all content, reach and engagements on your dashboard. Start your campaign now and become the talk of the town',
    'Pantau semua konten, jangkauan, dan interaksi di dasbor Anda. Mulai kampanye Anda sekarang dan jadilah buah bibir di kota'],
];

async function main() {
  const marker = await rest('GET', '/classes/Symbyoz_Configuration?where=' +
    encodeURIComponent(JSON.stringify({ application: 'Tokotown' })) + '&limit=1');
  if (marker.results.length) return;

  // Cloud-code state of the billing stand-in: master key only.
  const none = {};
  await rest('POST', '/schemas/StandInStripeObject', {
    className: 'StandInStripeObject',
    fields: { kind: { type: 'String' }, stripeId: { type: 'String' }, owner: { type: 'Pointer', targetClass: '_User' }, data: { type: 'Object' } },
    classLevelPermissions: { find: none, count: none, get: none, create: none, update: none, delete: none, addField: none, protectedFields: {} },
  });
  // Columns the app's pending-request query filters on before any row has them (on PostgreSQL a
  // condition on an unknown column matches nothing).
  await rest('POST', '/schemas/CampaignRedeemed', { className: 'CampaignRedeemed', fields: {
    customer: { type: 'Pointer', targetClass: 'ProxyCustomers' }, requestProduct: { type: 'Boolean' },
    productSendAt: { type: 'Date' }, confirmedReceivedProduct: { type: 'Boolean' } } });
  await rest('POST', '/roles', { name: 'public', ACL: { '*': { read: true } } });
  await rest('PUT', '/config', { params: { standInBillingPaid: false } });

  const [food, fashion, beauty] = await addAll('Category', [
    { name: 'Food & Drinks' }, { name: 'Fashion' }, { name: 'Beauty & Wellness' }, { name: 'Lifestyle' },
  ]);
  const ID = await add('ProxyCountry', { name: 'Indonesia', code: 'ID', currency: 'IDR', isActive: true });
  const SG = await add('ProxyCountry', { name: 'Singapore', code: 'SG', currency: 'SGD', isActive: true });

  await tag('Campaigns', 'home.tab.campaigns', 'Campaigns', 'Kampanye');
  await tag('Account', 'home.tab.account', 'Account', 'Akun');
  await tag('Settings', 'home.tab.settings', 'Settings', 'Pengaturan');
  await tag('You have some pending request for your campaigns.\nClick here!', 'home.banner.pending.request',
    'You have some pending request for your campaigns.\nClick here!',
    'Ada permintaan yang menunggu untuk kampanye Anda.\nKlik di sini!');
  await tag('Include', 'payment.text.validity.include', 'Include', 'Termasuk');
  await tag('influencers', 'payment.text.validity.influencers', 'influencers', 'influencer');
  await tag('Voucher redemption', 'consumption.wallet.entry.text.gift', 'Voucher redemption', 'Penukaran voucher');
  await tag('Please use this coupon at payment page', 'voucher.text.payment.only',
    'Please use this coupon at payment page', 'Gunakan kupon ini di halaman pembayaran');
  await tag('ErrorOcurred', 'ErrorOcurred', 'An error occurred', 'Terjadi kesalahan');
  await tag('html.campaign.instore.presentation', 'html.campaign.instore.presentation',
    '<h3>In-store campaigns</h3><p>Invite influencers to visit your store and post about it.</p>',
    '<h3>Kampanye di toko</h3><p>Undang influencer untuk mengunjungi toko Anda dan mempostingnya.</p>', true);
  await tag('html.campaign.online.presentation', 'html.campaign.online.presentation',
    '<h3>Online campaigns</h3><p>Send a product or a voucher to influencers who post about your brand.</p>',
    '<h3>Kampanye online</h3><p>Kirim produk atau voucher kepada influencer yang memposting merek Anda.</p>', true);

  // The app's texts: a strings.xml value is the tag the screens translate (English), with a few
  // Indonesian translations.
  const ind = { Next: 'Berikutnya', Skip: 'Lewati', Proceed: 'Lanjutkan', Save: 'Simpan', Logout: 'Keluar',
    Language: 'Bahasa', Notifications: 'Notifikasi', 'Contact us': 'Hubungi kami', 'About us': 'Tentang kami' };
  const xml = require('fs').readFileSync(require('path').join(__dirname, '../../src/main/res/values/strings.xml'), 'utf8');
  const texts = [...new Set([...xml.matchAll(/<string name="(?!app_name)[^"]*">([^<]*)<\/string>/g)]
    .map((m) => m[1].replace(/\\'/g, "'").replace(/&amp;/g, '&')))];
  await Promise.all(texts.map((t) => tag(t, t, t, ind[t] || t)));
  await Promise.all(onboarding.map(([en, id]) => tag(en, en, en, id)));

  await addAll('ProxyMultiLanguagesHTML', [
    ['html.business.add.presentation', 'Add your first store so influencers can find you.', 'Tambahkan toko pertama Anda agar influencer dapat menemukan Anda.'],
    ['html.setting.about', 'We connect local businesses with influencers.', 'Kami menghubungkan bisnis lokal dengan influencer.'],
    ['html.setting.termsofuse', 'Terms and conditions of the merchant service.', 'Syarat dan ketentuan layanan merchant.'],
    ['html.setting.privacypolicy', 'How we handle your personal data.', 'Cara kami menangani data pribadi Anda.'],
  ].map(([t, en, ind]) => ({ tag: t, en: `<p>${en}</p>`, ind: `<p>${ind}</p>` })));

  const faq = async (title, en, id, isAppMerchant) => add('ProxyFAQ', {
    title, content: en, country: ID, isAppMerchant, isOnline: true,
    translateHTML: await addAll('TranslateCountryHTML', [{ language: 'en', content: `<p>${en}</p>` }, { language: 'id', content: `<p>${id}</p>` }]),
  });
  await faq('How do I create a campaign?', 'Open the Campaigns tab and tap the add button.', 'Buka tab Kampanye dan ketuk tombol tambah.', true);
  await faq('How do I top up influencers?', 'Open your wallet and choose a pack.', 'Buka dompet Anda dan pilih paket.', true);
  await faq('How do I redeem an offer?', 'Show the store QR code after your visit.', 'Tunjukkan kode QR toko setelah kunjungan Anda.', false);

  await addAll('ProxyFollowers', [
    ['ID', 'feed', 1000, 100000], ['ID', 'feed', 5000, 250000], ['ID', 'feed', 10000, 500000],
    ['ID', 'story', 1000, 50000], ['ID', 'story', 5000, 150000],
    ['SG', 'feed', 1000, 20], ['SG', 'feed', 5000, 50], ['SG', 'story', 1000, 10],
  ].map(([country, format, followers, offerValue]) => ({ country, format, followers, offerValue })));

  const offer = (o) => ({
    isInStore: false, isOnline: false, isCampaignInStore: false, isCampaignOnline: false, isHeadline: false,
    isVoucherLocked: false, isProductLocked: false, isLocationRequired: false, Countries: [ID], ...o,
  });
  await addAll('ProxyOffer', [
    offer({ title: 'Free coffee and cake for one post', highlight: '#E65100', isInStore: true, isCampaignInStore: true, isHeadline: true, category: food }),
    offer({ title: '30% off the bill for one story', highlight: '#C62828', isInStore: true, isCampaignInStore: true }),
    offer({ title: 'A free product delivered to your home', highlight: '#2E7D32', isOnline: true, isCampaignOnline: true, isHeadline: true, isProductLocked: true, category: fashion }),
    offer({ title: 'A shopping voucher for our online store', highlight: '#1565C0', isOnline: true, isCampaignOnline: true, isVoucherLocked: true, link: 'https://shop.example.com', specialInfos: 'The voucher code is sent after approval.' }),
    offer({ title: 'A free treatment at our spa', highlight: '#6A1B9A', isInStore: true, isCampaignInStore: true, isLocationRequired: true, category: beauty, Countries: [SG] }),
  ]);

  const coupon = (c) => ({ currency: 'IDR', country: ID, isInternal: false, isFromStart: false, IsUniqueToPack: false, influencerInclude: 0, ...c });
  const [, , , , launch] = await addAll('StripeCoupon', [
    coupon({ name: 'WELCOME5', nbInfluencers: 5, content: '<b>5 influencers</b> offered', maxNbUses: 100, validUntil: date('2030-12-31T00:00:00.000Z'), nbMonthsValid: 3 }),
    coupon({ name: 'SAVE10', percentage: 10, content: '10% off your pack', validUntil: date('2030-12-31T00:00:00.000Z') }),
    coupon({ name: 'MINUS100K', amount: 100000, content: 'IDR 100,000 off your pack' }),
    coupon({ name: 'EXPIRED3', nbInfluencers: 3, content: 'An expired voucher', validUntil: date('2020-01-01T00:00:00.000Z') }),
    coupon({ name: 'LAUNCH20', percentage: 20, content: 'Launch offer: 20% off', isInternal: true, isFromStart: true }),
  ]);

  const pack = (p) => ({
    currency: 'IDR', proxyCountry: ID, isProduction: true, isOneShot: false, validityPeriod: 1,
    colorBanner: '#2c3e50', colorPriceBox: '#27ae60', colorPromotion: '#e74c3c', ...p, amount: p.price,
  });
  await addAll('StripePacks', [
    pack({ name: 'Starter', content: '<p>5 influencers, one time</p>', price: 500000, influencerInclude: 5, isOneShot: true }),
    pack({ name: 'Growth', content: '<p>20 influencers every month</p>', price: 1500000, influencerInclude: 20, nbForcedAutoTopUp: 3 }),
    pack({ name: 'Pro', content: '<p>50 influencers for 3 months</p>', price: 3000000, influencerInclude: 50, validityPeriod: 3, givenCoupon: launch }),
    pack({ name: 'Starter SG', content: '<p>5 influencers</p>', price: 50, currency: 'SGD', proxyCountry: SG, influencerInclude: 5 }),
  ]);

  const owner = await add('ProxyCustomers', {
    name: 'Sari', familyName: 'Wijaya', businessName: 'Kopi Sari', email: 'kopi.sari@example.com', country: ID, isProduction: true,
  });
  await addAll('ProxyReferralCode', [
    { code: 'FREE30', offerBy: 'stand-in', OfferDays: 30 },
    { code: 'VIP2024', offerBy: 'stand-in', OfferDays: 0, specialText: 'Welcome! Your first campaign review is on us.' },
    { code: 'USED30', offerBy: 'stand-in', OfferDays: 30, customer: owner },
  ]);

  await add('Symbyoz_Configuration', {
    application: 'Tokotown', androidVersion: '95', iOSVersion: '95', forceUpdateAndroid: false, forceUpdateiOS: false,
    onMaintenance: false, startDate: date('2024-01-01T00:00:00.000Z'), delayApproval: 2,
    minLimitOnlinetInfluencers: 5, codePromoAvailable: true, isDaysOfferBannerActive: false,
  });
}

main().catch((e) => { console.error('seed failed:', e.message); process.exit(1); });
